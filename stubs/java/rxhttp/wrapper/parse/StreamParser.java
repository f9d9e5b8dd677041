/*
 * Stand-in for rxhttp's StreamParser (rxhttp is served by no registry here): a small replacement
 * written from this project's calls. Writes a response body to a file and gives the file's path.
 */
package rxhttp.wrapper.parse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class StreamParser implements Parser<String> {

    private final String destPath;

    private StreamParser(String destPath) {
        this.destPath = destPath;
    }

    public static StreamParser get(String destPath) {
        return new StreamParser(destPath);
    }

    @Override
    public String onParse(Response response) throws IOException {
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("下载失败: HTTP " + response.code());
        }
        File file = new File(destPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }
}
