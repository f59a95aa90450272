/*
 * STAND-IN for the ARService server, which is outside code that can't be had here. It speaks the
 * frame protocol of the native client library stand-in (stubs/arsharelib/arsharelib.c) on
 * 127.0.0.1 and serves many connections at once, one thread each.
 *
 * It answers each request with the request's sender id: when every value of the request's pack is
 * non-empty, error number 0 and the request's field names and values (an echo of what it was
 * sent); otherwise error number 101, a message naming the first empty field, and an empty pack.
 *
 * Run with no build step: java stubs/arservice/ARService.java PORT
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ARService {
    static final int EMPTY_VALUE_ERROR = 101;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("ARService stand-in listening on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            System.out.println("connection from " + socket.getRemoteSocketAddress());
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                DataInputStream request = new DataInputStream(new ByteArrayInputStream(body));
                request.readInt(); // branch
                request.readInt(); // function
                long senderId = request.readLong();
                int fields = request.readInt();
                int records = request.readInt();
                byte[][] names = new byte[fields][];
                byte[][] values = new byte[fields * records][];
                String empty = null;
                for (int i = 0; i < names.length; i++) {
                    names[i] = readStr(request);
                }
                for (int i = 0; i < values.length; i++) {
                    values[i] = readStr(request);
                    if (values[i].length == 0 && empty == null) {
                        empty = new String(names[i % fields], StandardCharsets.UTF_8);
                    }
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream answer = new DataOutputStream(buffer);
                answer.writeLong(senderId);
                if (empty == null) {
                    answer.writeInt(0);
                    writeStr(answer, new byte[0]);
                    answer.writeInt(fields);
                    answer.writeInt(records);
                    for (byte[] name : names) {
                        writeStr(answer, name);
                    }
                    for (byte[] value : values) {
                        writeStr(answer, value);
                    }
                } else {
                    answer.writeInt(EMPTY_VALUE_ERROR);
                    writeStr(answer, ("field " + empty + " is empty").getBytes(StandardCharsets.UTF_8));
                    answer.writeInt(0);
                    answer.writeInt(0);
                }
                out.writeInt(buffer.size());
                buffer.writeTo(out);
                out.flush();
            }
        } catch (IOException closed) {
            // the client has gone
        }
    }

    static byte[] readStr(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    static void writeStr(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }
}
