// Stand-in for Firebase Storage's StorageReference (not served here): the download address of a
// file is its address on the stub cloud server, once the server says that it holds the file.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("HEAD");
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    if (code == HttpURLConnection.HTTP_OK) {
                        source.setResult(Uri.parse(url));
                    } else {
                        source.setException(new FileNotFoundException(url));
                    }
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }
}
