package com.lorroria.easycontrol.main;

// The floating touch service as the app's screens reach it through the binder.
interface IAssistiveTouchService {
    boolean isRunning();
    void start();
    void stop();
    void refresh();
    void showView(int view);
    void freshView(int view);
    void freshTouchIconName();
}
