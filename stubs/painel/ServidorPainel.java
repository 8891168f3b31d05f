package painel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Small working replacement of the panel server that the sharing screen talks to, on the JDK's
 * HTTPS server with a self-signed certificate for 127.0.0.1 made at start, kept in the PKCS12 store
 * named by the third argument (password "painel"), which the app's JVM trusts through
 * javax.net.ssl.trustStore. Its sign-in is a plain stand-in:
 * users, passwords and their panels come from the data file named on the command line
 * (usuarios.txt beside this file), and a login gives a random token that lives as long as the
 * process. Routes: POST login, GET api/painels-app/{email}, POST api/painels/json-app/{id} (keeps
 * the uploaded file part as that panel's document), POST api/create-json (form field id; gives
 * the kept document back, 404 when none). A missing or unknown token gets 401.
 */
public class ServidorPainel {
    private final Map<String, String> senhas = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> paineis = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> documentos = new HashMap<>();
    private final Gson gson = new Gson();

    public static void main(String[] args) throws Exception {
        ServidorPainel servidor = new ServidorPainel();
        servidor.ler(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(certificado(new File(args[2]))));
        https.createContext("/", troca -> {
            try {
                servidor.atender(troca);
            } catch (RuntimeException e) {
                responder(troca, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        https.start();
        System.out.println("painel em https://127.0.0.1:" + args[1] + "/");
    }

    private void ler(List<String> linhas) {
        for (String linha : linhas) {
            if (linha.isBlank() || linha.startsWith("#")) continue;
            String[] campos = linha.split(";");
            senhas.put(campos[0], campos[1]);
            List<Map<String, Object>> lista = new ArrayList<>();
            for (String p : campos[2].split(",")) {
                String[] c = p.split("\\|");
                lista.add(Map.of("id", Long.parseLong(c[0]), "numero", c[1], "nome", c[2], "apelido", c[3]));
            }
            paineis.put(campos[0], lista);
        }
    }

    /** A key pair and self-signed certificate made by the JDK's keytool, in a new store. */
    private static SSLContext certificado(File loja) throws Exception {
        loja.delete();
        char[] senha = "painel".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "painel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", loja.getPath(),
                "-storepass", "painel", "-keypass", "painel").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool falhou");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(loja)) {
            ks.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        byte[] corpo = troca.getRequestBody().readAllBytes();
        System.out.println(troca.getRequestMethod() + " " + caminho);
        if (caminho.equals("/login")) {
            JsonObject login = gson.fromJson(new String(corpo, StandardCharsets.UTF_8), JsonObject.class);
            String email = login.get("email").getAsString();
            if (!login.get("password").getAsString().equals(senhas.get(email))) {
                responder(troca, 401, new byte[0]);
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, email);
            responder(troca, 200, gson.toJson(List.of(Map.of("token", token, "email", email))).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        String email = autorizacao == null ? null : tokens.get(autorizacao.replace("Bearer ", ""));
        if (email == null) {
            responder(troca, 401, new byte[0]);
        } else if (caminho.startsWith("/api/painels-app/")) {
            responder(troca, 200, gson.toJson(paineis.getOrDefault(email, List.of())).getBytes(StandardCharsets.UTF_8));
        } else if (caminho.startsWith("/api/painels/json-app/")) {
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            documentos.put(caminho.substring(caminho.lastIndexOf('/') + 1), arquivo(corpo, tipo));
            responder(troca, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (caminho.equals("/api/create-json")) {
            String id = URLDecoder.decode(new String(corpo, StandardCharsets.UTF_8), StandardCharsets.UTF_8).replace("id=", "");
            byte[] documento = documentos.get(id);
            responder(troca, documento == null ? 404 : 200, documento == null ? new byte[0] : documento);
        } else {
            responder(troca, 404, new byte[0]);
        }
    }

    /** The content of the first part of a multipart body. */
    private static byte[] arquivo(byte[] corpo, String tipo) {
        String texto = new String(corpo, StandardCharsets.ISO_8859_1);
        String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
        int inicio = texto.indexOf("\r\n\r\n", texto.indexOf(limite)) + 4;
        int fim = texto.indexOf("\r\n" + limite, inicio);
        return texto.substring(inicio, fim).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void responder(HttpExchange troca, int codigo, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", "application/json");
        troca.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) {
            try (OutputStream out = troca.getResponseBody()) {
                out.write(corpo);
            }
        }
        troca.close();
    }
}
