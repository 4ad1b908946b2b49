/*
 * Base list adapter that holds its rows in a plain ArrayList and inflates a row view only when the
 * list offers no recycled one, then hands that view to the subclass to fill. Subclasses pick the
 * row layout by returning its resource id from getItemId() and bind data in getItemView();
 * getCount and getItem read the list directly, so a list swapped in through setList is seen on the
 * next call.
 */
package com.lorroria.easycontrol.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseAdatperImpl extends BaseAdapter {
    private ArrayList list;
    
    public BaseAdatperImpl(ArrayList list) {
        this.list=list;
    }
    
    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }    
    
    public ArrayList getList() {
        return list;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is passed on unchanged, so getItemView has to reset everything it
        // sets, or old row content shows through.
        if (convertView==null) {
            // getItemId() supplies the layout resource id of the item
            int layout_id=(int)getItemId(position);
            LayoutInflater inflater=(LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView=inflater.inflate(layout_id, null);
        }
        
        return getItemView(position, convertView, parent);
    }
      
    /**
     * 取数据项的视图<br/>
     * 列表view<br/>
     * 继承本适配器时，需要重写该方法<br/>
     * 该方法作用还原子类中给getView()方法所做的工作<br/>
     * 将数据集中position位置的数据填充相应view并返回该view用于实现getView的功能<br/>
     */
    abstract public View getItemView( int position, View convertView, ViewGroup parent );
    
    /**
     * Does not call notifyDataSetChanged; the caller has to do that after replacing the list.
     */
    public void setList(ArrayList list) {
        this.list = list;
    } 
}
