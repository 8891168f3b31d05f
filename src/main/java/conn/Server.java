/*
 * Listens for UDP datagrams on a port in a background loop and hands each one's text to an Android
 * Handler as a message with what code 1. The socket is bound in the constructor, so a port already
 * in use fails there, before run. Closing the socket makes the blocked receive throw, which ends
 * the loop.
 */
package conn;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class Server extends Thread{
    private DatagramSocket socket;
    private Handler mHandler;

    public Server(int serverPort, Handler m) throws IOException {
        this.mHandler= m;
        socket = new DatagramSocket(serverPort);
    }

    @Override
    public void run() {
        try{
            // A datagram longer than 128 bytes is cut to this buffer's size.
            byte[] buffer= new byte[128];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (true) {
                socket.receive(packet);

                // Decodes only the bytes actually received, using the default charset.
                String data = new String(packet.getData(), 0, packet.getLength());

                // The Handler delivers the text on its own thread's looper, not on this one.
                mHandler.sendMessage(mHandler.obtainMessage(1, data));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close(){
        if (socket!=null){
            socket.close();
        }
    }
}
