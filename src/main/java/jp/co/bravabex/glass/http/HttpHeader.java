/*
 * Keeps header values in two insertion-ordered maps keyed by the lower-cased name: one holds the
 * spelling to report, the other the list of values. addHeader creates both entries on first use of
 * a key and then appends. setHeader removes the value list first, so addHeader starts a new one.
 * Lookups lower-case the name, so "Content-Type" and "content-type" reach the same values.
 */
package jp.co.bravabex.glass.http;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * HTTP ヘッダ。名前は大文字小文字を区別せずに扱い、追加された順に保持する。
 */
public class HttpHeader {

    // 小文字の名前 -> 最初に設定された名前
    private final Map<String, String> names = new LinkedHashMap<String, String>();

    // 小文字の名前 -> 値
    private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    /**
     * ヘッダを設定する (同じ名前の値は置き換える)
     */
    public void setHeader(String name, String value) {
        // Removing the list makes addHeader treat the name as new. The spelling is then replaced
        // by this call's, and the header moves to the end of getHeaderNames order, because values
        // gets the key reinserted.
        values.remove(name.toLowerCase());
        addHeader(name, value);
    }

    /**
     * ヘッダを追加する (同じ名前の値を残す)
     */
    public void addHeader(String name, String value) {
        String key = name.toLowerCase();
        if (!values.containsKey(key)) {
            names.put(key, name);
            values.put(key, new ArrayList<String>());
        }
        values.get(key).add(value);
    }

    /**
     * @return 最初の値。ない場合は null
     */
    public String getHeader(String name) {
        List<String> list = values.get(name.toLowerCase());
        // A list exists only after a value was added, and nothing removes single values, so index
        // 0 is always present here.
        return list == null ? null : list.get(0);
    }

    /**
     * @return すべての値。ない場合は null
     */
    public String[] getHeaders(String name) {
        List<String> list = values.get(name.toLowerCase());
        return list == null ? null : list.toArray(new String[list.size()]);
    }

    public String[] getHeaderNames() {
        List<String> list = new ArrayList<String>();
        for (String key : values.keySet()) {
            // Iterates values, not names, so the order follows values' insertion, including the
            // move done by setHeader.
            list.add(names.get(key));
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * 日時を HTTP の形式 (RFC 1123) で設定する
     */
    public void setDateHeader(String name, long millis) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // The US locale keeps English day and month names; e.g. 0 millis gives "Thu, 01 Jan 1970
        // 00:00:00 GMT".
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        setHeader(name, f.format(new Date(millis)));
    }
}
