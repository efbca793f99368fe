/*
 * Maps MIME type strings to a category id and picks one category for a whole set of types. One
 * lazily built instance holds an exact-match table, filled once inside getSingleton, so callers
 * get the instance there before calling getCategoryResId. That method walks the set in sorted
 * order. When audio and video types both appear, it folds them into one media-player result;
 * otherwise it returns the first other category it meets, or -1 when nothing matches. Several
 * application/ types are filed under audio, video or text, so the table decides the category, not
 * the top-level name.
 */
package net.allavan.angel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class MimeType {

    /**
     * Created on the first getSingleton call and reused afterwards. The table is filled only
     * during that same call, so the private constructor alone yields an empty map.
     */
    private static MimeType sMimeType;

    /**
     * Exact-string lookup from MIME type to category id. There is no prefix or wildcard matching,
     * so a subtype not listed gets no category. The bare top-level keys such as image or audio
     * match only when the caller passes that exact word.
     */
    private HashMap<String, Integer> mMimeTypeToCategory = new HashMap<String, Integer>();

    /**
     * Returns one category id for a set of MIME types, or -1 when the set is empty or holds no
     * known type. Audio and video matches are collected until the first match of any other
     * category, which stops the scan.
     */
    public int getCategoryResId(TreeSet<String> mimetypes) {
        int resId = -1;

        Iterator<String> iterator = mimetypes.iterator();
        if (iterator == null) {
            return resId;
        }

        // Holds the most recent match. Because the loop breaks on the first match that is neither
        // audio nor video, at the end it is that category, or else an audio or video id, or -1.
        int tmpId = -1;
        boolean isAudio = false;
        boolean isVideo = false;

        // A TreeSet iterates in natural string order, so which match comes first depends on
        // spelling, not insertion. For example, {audio/mpeg, application/pdf} visits
        // application/pdf first, breaks there, and returns the pdf category.
        while (iterator.hasNext()) {
            Integer category = mMimeTypeToCategory.get(iterator.next());
            // Unknown types are skipped rather than ending the scan: {foo/bar, image/png} visits
            // foo/bar first, ignores it, and still returns the image-viewer id.
            if (category == null) {
                continue;
            }

            tmpId = category;
            // Audio and video matches only set flags and keep scanning, so a run of media types is
            // absorbed before any other category is checked.
            if (tmpId == R.string.category_audioplayer) {
                isAudio = true;
            } else if (tmpId == R.string.category_videoplayer) {
                isVideo = true;
            } else {
                // Any other category ends the scan, but flags already set still win below. So
                // {audio/mpeg, image/png} sets the audio flag, stops at image, and returns the
                // audio-player id, not the image one.
                break;
            }
        }

        // check audio and video
        if (isAudio && isVideo) {
            // Example: {audio/mpeg, video/mp4} sets both flags and yields category_mediaplayer, an
            // id that no single table entry maps to.
            resId = R.string.category_mediaplayer;
        } else if (isAudio) {
            resId = R.string.category_audioplayer;
        } else if (isVideo) {
            resId = R.string.category_videoplayer;
        } else {
            // Neither flag is set, so this is the first non-audio, non-video category met, or -1
            // when the set had no known type, including an empty set.
            resId = tmpId;
        }

        return resId;
    }

    /**
     * Private, so the only instance comes from getSingleton, which is also the only place the
     * table is filled.
     */
    private MimeType() {}

    /**
     * HashMap.put replaces any earlier value, so a type added twice keeps the category of the
     * later call.
     */
    private void addCategory(String mimetype, int categoryResId) {
        mMimeTypeToCategory.put(mimetype, categoryResId);
    }

    /**
     * The first call builds the instance and adds every mapping below before returning it; later
     * calls return that same filled instance without touching the table.
     */
    public static MimeType getSingleton() {
        if (sMimeType == null) {
            sMimeType = new MimeType();

            // image
            sMimeType.addCategory("image", R.string.category_imageviewer);
            // The bare image key above, like the bare audio, video, text and model keys that open
            // later groups, lets a caller passing only the top-level word get a category. Every
            // subtype is listed by its full name.
            sMimeType.addCategory("image/bmp", R.string.category_imageviewer);
            sMimeType.addCategory("image/gif", R.string.category_imageviewer);
            sMimeType.addCategory("image/ico", R.string.category_imageviewer);
            sMimeType.addCategory("image/ief", R.string.category_imageviewer);
            sMimeType.addCategory("image/jpeg", R.string.category_imageviewer);
            sMimeType.addCategory("image/pcx", R.string.category_imageviewer);
            sMimeType.addCategory("image/png", R.string.category_imageviewer);
            sMimeType.addCategory("image/svg+xml",R.string.category_imageviewer);
            sMimeType.addCategory("image/tiff", R.string.category_imageviewer);
            sMimeType.addCategory("image/vnd.djvu",R.string.category_imageviewer);
            sMimeType.addCategory("image/vnd.wap.wbmp",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-cmu-raster", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-coreldraw", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-coreldrawpattern",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-coreldrawtemplate",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-corelphotopaint", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-icon", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-jg", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-jng", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-ms-bmp", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-photoshop", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-portable-anymap",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-portable-bitmap",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-portable-graymap",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-portable-pixmap",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-rgb", R.string.category_imageviewer);
            sMimeType.addCategory("image/x-xbitmap",R.string.category_imageviewer);
            sMimeType.addCategory("image/x-xwindowdump",R.string.category_imageviewer);

            // audio
            sMimeType.addCategory("audio",R.string.category_audioplayer);
            sMimeType.addCategory("audio/3gpp",R.string.category_audioplayer);
            sMimeType.addCategory("audio/basic", R.string.category_audioplayer);
            sMimeType.addCategory("audio/midi", R.string.category_audioplayer);
            sMimeType.addCategory("audio/mpeg", R.string.category_audioplayer);
            sMimeType.addCategory("audio/mpegurl", R.string.category_audioplayer);
            sMimeType.addCategory("audio/prs.sid", R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-aiff", R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-gsm", R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-mpegurl",R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-ms-wma", R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-ms-wax", R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-pn-realaudio",R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-realaudio",R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-scpls", R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-sd2", R.string.category_audioplayer);
            sMimeType.addCategory("audio/x-wav", R.string.category_audioplayer);
            // These two application/ types are filed under audio. A set holding either one sets
            // the audio flag, and together with any video type it yields the media-player result.
            sMimeType.addCategory("application/ogg", R.string.category_audioplayer);
            sMimeType.addCategory("application/x-flac", R.string.category_audioplayer);

            // video
            sMimeType.addCategory("video", R.string.category_videoplayer);
            sMimeType.addCategory("video/3gpp", R.string.category_videoplayer);
            sMimeType.addCategory("video/dl", R.string.category_videoplayer);
            sMimeType.addCategory("video/dv", R.string.category_videoplayer);
            sMimeType.addCategory("video/fli", R.string.category_videoplayer);
            sMimeType.addCategory("video/m4v", R.string.category_videoplayer);
            sMimeType.addCategory("video/mpeg", R.string.category_videoplayer);
            sMimeType.addCategory("video/mp4", R.string.category_videoplayer);
            sMimeType.addCategory("video/quicktime", R.string.category_videoplayer);
            sMimeType.addCategory("video/vnd.mpegurl", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-la-asf", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-mng", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-ms-asf", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-ms-wm", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-ms-wmv", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-ms-wmx", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-ms-wvx", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-msvideo", R.string.category_videoplayer);
            sMimeType.addCategory("video/x-sgi-movie",R.string.category_videoplayer);
            // Like the two audio entries above, these application/ types take their category from
            // this list rather than from their top-level name.
            sMimeType.addCategory("application/x-shockwave-flash",R.string.category_videoplayer);
            sMimeType.addCategory("application/x-dvi", R.string.category_videoplayer);

            // text
            sMimeType.addCategory("text", R.string.category_text);
            sMimeType.addCategory("text/comma-separated-values",R.string.category_text);
            sMimeType.addCategory("text/css", R.string.category_text);
            sMimeType.addCategory("text/html", R.string.category_text);
            sMimeType.addCategory("text/h323", R.string.category_text);
            sMimeType.addCategory("text/iuls", R.string.category_text);
            sMimeType.addCategory("text/mathml", R.string.category_text);
            sMimeType.addCategory("text/plain", R.string.category_text);
            sMimeType.addCategory("text/richtext", R.string.category_text);
            sMimeType.addCategory("text/rtf", R.string.category_text);
            sMimeType.addCategory("text/texmacs", R.string.category_text);
            sMimeType.addCategory("text/tab-separated-values",R.string.category_text);
            sMimeType.addCategory("text/xml", R.string.category_text);
            sMimeType.addCategory("text/x-bibtex", R.string.category_text);
            sMimeType.addCategory("text/x-boo", R.string.category_text);
            sMimeType.addCategory("text/x-c++hdr", R.string.category_text);
            sMimeType.addCategory("text/x-c++src", R.string.category_text);
            sMimeType.addCategory("text/x-chdr", R.string.category_text);
            sMimeType.addCategory("text/x-component", R.string.category_text);
            sMimeType.addCategory("text/x-csh", R.string.category_text);
            sMimeType.addCategory("text/x-csrc", R.string.category_text);
            sMimeType.addCategory("text/x-dsrc", R.string.category_text);
            sMimeType.addCategory("text/x-haskell", R.string.category_text);
            sMimeType.addCategory("text/x-java", R.string.category_text);
            sMimeType.addCategory("text/x-literate-haskell",R.string.category_text);
            sMimeType.addCategory("text/x-moc", R.string.category_text);
            sMimeType.addCategory("text/x-pascal", R.string.category_text);
            sMimeType.addCategory("text/x-pcs-gcd", R.string.category_text);
            sMimeType.addCategory("text/x-setext", R.string.category_text);
            sMimeType.addCategory("text/x-tcl", R.string.category_text);
            sMimeType.addCategory("text/x-tex", R.string.category_text);
            // These application/ types count as text, so in getCategoryResId they stop the scan
            // just as text/ types do.
            sMimeType.addCategory("application/x-latex", R.string.category_text);
            sMimeType.addCategory("application/x-texinfo", R.string.category_text);
            sMimeType.addCategory("application/rdf+xml", R.string.category_text);
            sMimeType.addCategory("application/rss+xml", R.string.category_text);
            sMimeType.addCategory("application/xhtml+xml", R.string.category_text);

            // archive
            sMimeType.addCategory("application/rar", R.string.category_archiver);
            // There is no bare application key, so archive, office and pdf types match only by
            // their full name.
            sMimeType.addCategory("application/zip", R.string.category_archiver);
            sMimeType.addCategory("application/vnd.android.package-archive", R.string.category_archiver);
            sMimeType.addCategory("application/x-apple-diskimage", R.string.category_archiver);
            sMimeType.addCategory("application/x-cpio", R.string.category_archiver);
            sMimeType.addCategory("application/x-debian-package", R.string.category_archiver);
            sMimeType.addCategory("application/x-gtar", R.string.category_archiver);
            sMimeType.addCategory("application/x-iso9660-image", R.string.category_archiver);
            sMimeType.addCategory("application/x-lha", R.string.category_archiver);
            sMimeType.addCategory("application/x-lzh", R.string.category_archiver);
            sMimeType.addCategory("application/x-lzx", R.string.category_archiver);
            sMimeType.addCategory("application/x-tar", R.string.category_archiver);

            // office
            sMimeType.addCategory("application/vnd.oasis.opendocument.database", R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.formula", R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.graphics", R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.graphics-template",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.image",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.spreadsheet",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.spreadsheet-template",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.text",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.text-master",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.text-template",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.oasis.opendocument.text-web",
                R.string.category_office);
            sMimeType.addCategory("application/msword", R.string.category_office);
            sMimeType.addCategory("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.openxmlformats-officedocument.wordprocessingml.template",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.ms-excel", R.string.category_office);
            // Repeats the previous key with the same category, so this put leaves the table
            // unchanged.
            sMimeType.addCategory("application/vnd.ms-excel", R.string.category_office);
            sMimeType.addCategory("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.ms-powerpoint", R.string.category_office);
            sMimeType.addCategory("application/vnd.openxmlformats-officedocument.presentationml.presentation",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.openxmlformats-officedocument.presentationml.template",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.rim.cod", R.string.category_office);
            sMimeType.addCategory("application/vnd.smaf", R.string.category_office);
            sMimeType.addCategory("application/vnd.stardivision.calc", R.string.category_office);
            sMimeType.addCategory("application/vnd.stardivision.draw", R.string.category_office);
            sMimeType.addCategory("application/vnd.stardivision.impress", R.string.category_office);
            sMimeType.addCategory("application/vnd.stardivision.math", R.string.category_office);
            sMimeType.addCategory("application/vnd.stardivision.writer", R.string.category_office);
            sMimeType.addCategory("application/vnd.stardivision.writer-global",
                R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.calc", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.calc.template", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.draw", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.draw.template", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.impress", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.impress.template", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.math", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.writer", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.writer.global", R.string.category_office);
            sMimeType.addCategory("application/vnd.sun.xml.writer.template", R.string.category_office);
            sMimeType.addCategory("application/vnd.visio", R.string.category_office);

            // model
            sMimeType.addCategory("model", R.string.category_modeling);
            sMimeType.addCategory("model/iges", R.string.category_modeling);
            sMimeType.addCategory("model/mesh", R.string.category_modeling);

            // pdf
            sMimeType.addCategory("application/pdf", R.string.category_pdf);
        }
        // Every caller shares this one instance and therefore the same table.
        return sMimeType;
    }
}
