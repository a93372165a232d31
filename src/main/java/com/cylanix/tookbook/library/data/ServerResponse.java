/*
 * Holds a server reply: an error code, a message, a version and a payload.
 */
package com.cylanix.tookbook.library.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {
    
    private int err;
    private String msg;
    private int ver;
    private JSONObject data;
    private JSONArray dataArray;
    
    /**
     * This constructor leaves ver at 0 and both payloads null.
     */
    public ServerResponse(int err, String msg){
        this.err = err;
        this.msg = msg;
    }
    
    /**
     * Each constructor fills at most one payload field, so the other one stays null.
     */
    public ServerResponse(int err, String msg, int ver, JSONObject data){
        this.err = err;
        this.msg = msg;
        this.ver = ver;
        this.data = data;
    }
    
    public ServerResponse(int err, String msg, int ver, JSONArray data){
        this.err = err;
        this.msg = msg;
        this.ver = ver;
        this.dataArray = data;
    }
    
    /**
     * Only an error code of 0 counts as valid.
     */
    public boolean isValid(){
        return err == 0;
    }

    public int getErr() {
        return err;
    }

    public String getMsg() {
        return msg;
    }

    public int getVer() {
        return ver;
    }

    public JSONObject getData() {
        return data;
    }
    
    public JSONArray getDataArray() {
        return dataArray;
    }
}
