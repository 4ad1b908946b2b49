/*
 * Sends a login with the user name and password added to the URL, then reads the user record the
 * server returns. The constructor passes the built URL to the base request. parseRemaingInfo then
 * looks for data.user_info in the response text and turns it into currentUser.
 */
package com.lorroria.easycontrol.main.http;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;

public class LoginRequest extends BaseRequest {
    private Context context;
    public User currentUser = null;
    public String jsonUser = "";

    public LoginRequest(Context context, String userName, String userpwd) {
        // Uri.encode percent-escapes the credentials, so an '&' or '=' in a password cannot split
        // the query into extra parameters.
        super(DataProcessor.lg_login_url + getGeneralInfo(context) + "&username=" + Uri.encode(userName)
                + "&password=" + Uri.encode(userpwd), 1);
        this.context = context;
    }

    @Override
    protected void parseRemaingInfo(String result) throws ErrorMsg,
            JSONException {
        Json json = new Json(result);
        Json jdata = json.getJson("data");
        Json user_json = jdata.getJson("user_info");
        currentUser = new User(user_json);
    }

}
