/*
 * Adds or replaces one query parameter in an absolute URL or a host-less path. parseParam splits
 * the query into a HashMap, the key is put into it, and getParamString joins it back, so parameter
 * order may change. The fragment is kept after the new query.
 */
package com.adobe.fmdita.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlUtil {
    protected static final Logger log = LoggerFactory.getLogger(UrlUtil.class);

    public static String addUrlParam(String urlStr, String key, String value) throws MalformedURLException {
        // Length of the placeholder prefix added to host-less input, cut from the result at the
        // end; stays 0 for an absolute URL.
        int extraAdded = 0;
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException ex) {
            try {
                // maybe it's a URI
                final String dummy = "https://dummy.example";
                extraAdded = dummy.length();
                final String urlWithHost = dummy + urlStr;
                url = new URL(urlWithHost);
            } catch (Exception e) {
                log.debug("", e);
                // Input that fails even with the prefix is returned unchanged rather than thrown.
                return urlStr;
            }
        }


        final Map<String, String> originalMap = parseParam(url.getQuery());
        final Map<String, String> newMap = updateParam(originalMap, key, value);
        final String query = getParamString(newMap);
        final String params = StringUtils.isEmpty(query) ? "" : "?" + query;
        final String ref = url.getRef();
        final String bkMark = StringUtils.isBlank(ref) ? "" : "#" + ref;

        // Port -1 writes no port. For "/a?x=1" with key y and value 2, the prefixed URL is rebuilt
        // and the prefix cut, giving "/a?" plus x=1 and y=2 joined in map order.
        URL finalUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath() + params + bkMark);
        return finalUrl.toString().substring(extraAdded);
    }

    public static String getParamString(final Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }

        // Blank keys are skipped, and a blank value writes the key alone, so key k with value ""
        // yields just "k".
        return map.entrySet().stream().filter(entry -> StringUtils.isNotBlank(entry.getKey()))
                .map(
                        entry -> entry.getKey() + (StringUtils.isBlank(entry.getValue()) ? "" : "=" + entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    private static Map<String, String> updateParam(final Map<String, String> originalMap, final String key,
            final String value) {
        // Changes the given map itself; an existing key is overwritten.
        originalMap.put(key, value);
        return originalMap;
    }

    public static Map<String, String> parseParam(final String query) {
        final Map<String, String> paramMap = new HashMap<>();
        if (StringUtils.isBlank(query)) {
            return paramMap;
        }
        Arrays.stream(query.split("&"))
                .filter(StringUtils::isNotBlank)
                .forEach(s -> {
                    // For "a=b=c" the value is "b=c", and a repeated key keeps the last
                    // value.
                    String[] kv = s.split("=", 2);
                    paramMap.put(kv[0], kv.length < 2 || StringUtils.isBlank(kv[1]) ? "" : kv[1]);
                });
        return paramMap;
    }
}
