/*
 * Builds a handler result with chained setters and serializes it as one code, msg and data JSON
 * object. The static error form is what the bridge uses for every failed call.
 */
package cn.jalsavo.vplus.core.webview.event.model;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 事件处理结果：返回码、返回消息与返回数据，序列化后交给H5
 */
public class EventResData {

    private String code;
    private String msg;
    /**
     * A LinkedHashMap, so data keys come out of toJson in the order they were put. setDataMap
     * swaps the whole map, and later putData calls write into the new one.
     */
    private Map<String, Object> dataMap = new LinkedHashMap<>();

    public static EventResData error(String code, String msg) {
        return new EventResData().setCode(code).setMsg(msg);
    }

    public String getCode() {
        return code;
    }

    public EventResData setCode(String code) {
        this.code = code;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public EventResData setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public EventResData setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
        return this;
    }

    public EventResData putData(String key, Object value) {
        dataMap.put(key, value);
        return this;
    }

    public EventResData putData(Map<String, ?> data) {
        dataMap.putAll(data);
        return this;
    }

    /**
     * {"code":…,"msg":…,"data":{…}}
     */
    public String toJson() {
        // The ordered JSONObject keeps the keys in insertion order, so the output always reads
        // code, then msg, then data.
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", dataMap);
        return json.toJSONString();
    }
}
