/*
 * Appends each message as one line, prefixed by the local date and time, to log.txt in the working
 * directory, written as UTF-8.
 */
package txt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CTxtHelp {

    //日志文件：工作目录下的 log.txt，每条消息一行，前面是日期和时间
    public static final String LogFile = "log.txt";

    public static synchronized void AppendLog(String msg) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg + System.lineSeparator();
        // The file is opened in append mode and closed on every call, and a write failure goes to
        // standard error instead of to the caller.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(LogFile, true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (IOException ex) {
            System.err.println("[CTxtHelp] " + LogFile + ": " + ex.getMessage());
        }
    }
}
