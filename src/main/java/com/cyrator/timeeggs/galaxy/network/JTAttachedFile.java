/*
 * Describes one multipart file field: its field name, an optional file name, a type that picks the
 * MIME type, and the list of file paths that HttpUtil uploads under it.
 */
package com.cyrator.timeeggs.galaxy.network;

import java.util.ArrayList;

public class JTAttachedFile {
    public String fieldname;
    public String filename;
    private String filetype;
    public ArrayList<String> data;
    public String getMimetype(){
        String mimetype;
        // Only "mp4" and "mov" map to video types; "image" and every other value give image/jpeg.
        switch (filetype) {
            case "image":
            default:
                mimetype = "image/jpeg";
                break;
            case "mp4":
                mimetype = "video/mp4";
                break;
            case "mov":
                mimetype = "video/mov";
                break;
        }
        return mimetype;
    }
    public JTAttachedFile(String aFieldname, String aFilename, String aFiletype){
        this.fieldname = aFieldname;
        this.filename = aFilename;
        this.filetype = aFiletype;
        data = new ArrayList<>();
    }
}
