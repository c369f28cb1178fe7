// Stand-in for the cloud VOD upload SDK's publish parameters (SDK not here).
package vodpublish;

public class PublishParam {
    public String taskId;
    public String signature;
    public String videoPath;
    public String coverPath;
    public String fileName;
    public boolean enableHttps;
}
