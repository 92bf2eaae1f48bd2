/*
 * Plain mutable holder for a file's size, MIME type, name, MD5 and path.
 */
package example.com.flutter_doctor.download;

public class FileInfo {
    public long length;
    public String mimeType;
    public String name;
    public String md5;
    public String path;
}
