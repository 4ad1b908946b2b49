// Stand-in for Umeng Social's request type.
package com.umeng.socialize.controller;

public enum RequestType {
    SOCIAL
}
