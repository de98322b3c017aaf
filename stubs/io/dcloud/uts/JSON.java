/* Stand-in for the UTS runtime's JSON object; hands on to fastjson. */
package io.dcloud.uts;

public class JSON {
    public static String stringify(Object value) {
        return com.alibaba.fastjson.JSON.toJSONString(value);
    }
}
