/*
 * Sends one UDP datagram per thread. The constructor stores the text, and run opens a fresh
 * socket, resolves the address, sends the text's bytes to port 5554 and closes the socket.
 */
package conn;

import com.telnemex.appbalanca.AppBalanca;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Client  extends Thread{
    /**
     * Field initializers run at construction, so the address is read once; a later change to
     * ip_balanca doesn't reach a Client already built.
     */
    private String strIP = AppBalanca.ip_balanca;
    private int  port = 5554;
    private String str;

    public Client(String str) {
        this.str=str;
    }

    @Override
    public void run() {
        DatagramSocket socketSend = null;
        try {
            socketSend = new DatagramSocket();
            InetAddress serverAddress = InetAddress.getByName(strIP);
            // getBytes uses the platform default charset.
            byte[] bytes = str.getBytes();
            DatagramPacket dp;
            dp = new DatagramPacket(bytes, bytes.length, serverAddress, port);
            socketSend.send(dp);
        }catch (Exception e) {
            // Any failure, such as an unresolvable host, is only printed; the thread then ends
            // with nothing sent.
            e.printStackTrace();
        } finally {
            if (socketSend != null) {
                socketSend.close();
            }
        }
    }
}
