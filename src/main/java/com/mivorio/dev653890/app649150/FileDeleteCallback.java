package com.mivorio.dev653890.app649150;

/**
 * Holds the service and the deleted path, but onResult uses neither.
 */
final class FileDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    // The result of deleting a merged cache file is ignored
    @Override
    public void onResult(boolean success) {
    }
}
