// Stand-in for the cloud VOD upload SDK's publish result (SDK not here).
package vodpublish;

public class PublishResult {
    public int retCode;
    public String descMsg = "";
    public String taskId = "";
    public String videoURL = "";
    public String coverURL = "";
}
