// Stand-in for the cloud VOD upload SDK's type definitions (SDK not here): the publish listener.
package vodpublish;

public final class PublishDef {
    private PublishDef() {
    }

    public static class PublishListener {
        public void onPublishComplete(PublishResult result) {
        }

        public void onPublishProgress(String taskId, long uploadBytes, long totalBytes) {
        }
    }
}
