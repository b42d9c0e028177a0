/*
 * UTF-8 form URL encoding: a space becomes + and é becomes %C3%A9.
 */
package app.core.common.base.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {

    // UTF-8 로 URL 인코딩한다.
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
