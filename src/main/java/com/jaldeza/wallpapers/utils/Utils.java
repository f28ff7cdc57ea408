/*
 * Two static helpers with no shared state: a SHA-1 hex digest, and a rewrite of an image address
 * into the resizer's width-prefixed form.
 */
package com.jaldeza.wallpapers.utils;

import android.net.Uri;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    // Lower-case hex SHA-1 of the UTF-8 bytes of text.
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits, so the result is always 40 characters; a byte
                // of 0x0a gives "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    // The image resizer's URL for src scaled to width: http://<host>/slir/w<width>/<path>.
    public static String buildSlirUrl(String src, int width) {
        Uri uri = Uri.parse(src);
        String path = uri.getEncodedPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // A src whose path is /img/a.jpg, at width 360, yields the path slir/w360/img/a.jpg on the
        // same host. Any query string is dropped, and the scheme is always http.
        return "http://" + uri.getEncodedAuthority() + "/slir/w" + width + "/" + path;
    }
}
