package balanca;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plain stand-in of the mixer scale (a device, not rebuilt): it hears the app's commands on UDP
 * 5554 and answers each one to the sender's port 6554, in the form that the app's parsers read.
 * Its starting state (mode, items or lotes with their targets, weights, lock, status, recorded
 * cargas and descargas) comes from the text file named on the command line; the commands change
 * it. What the app sends to it (both scale kinds) is kept and is what the receive requests give
 * back. On TCP 80 it takes the panel's software file (POST /update, multipart) and keeps its size.
 * Every command and upload is printed on standard output.
 *
 * State file, one key=value a line ('#' starts a comment):
 * modo=parado|carga|descarga|manual, itens=NOME:alvo,... (load), lotes=NOME:alvo,... (unload),
 * ordem, total, parcial, lock (0/1), manual_modo (0 load, 1 unload), tratos=id:receita,...
 * (tratos set up for a load), horimetro, serie, versao, entradas, adc, and any number of
 * carga=id;trato;receita;dd-MM-yyyy;item/hora_ini/hora_fim/receitado/carregado;... and
 * descarga=id;trato;dd-MM-yyyy;lote/animais/hora_ini/hora_fim/carregado/descarregado;...
 */
public class BalancaSimulada {
    private final Map<String, String> estado = new HashMap<>();
    private final Map<Integer, Integer> receitaDoTrato = new HashMap<>();
    private final List<String[]> cargas = new ArrayList<>();
    private final List<String[]> descargas = new ArrayList<>();
    /** Records sent by the 15-recipe screens, by "tag:index" (21, 31, 41, 42, 51). */
    private final Map<String, String> registros = new HashMap<>();
    /** Payloads sent by the 40-recipe screens, by packet (114 to 123), without their terminator. */
    private final Map<Integer, String> pacotes = new HashMap<>();
    private final ScheduledExecutorService respostas = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws IOException {
        BalancaSimulada balanca = new BalancaSimulada();
        balanca.ler(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
        balanca.atualizacoes(args.length > 1 ? Integer.parseInt(args[1]) : 80);
        balanca.ouvir(args.length > 2 ? Integer.parseInt(args[2]) : 5554);
    }

    void ler(List<String> linhas) {
        for (String linha : linhas) {
            linha = linha.replaceAll("#.*", "").trim();
            int igual = linha.indexOf('=');
            if (igual < 0) continue;
            String chave = linha.substring(0, igual).trim(), valor = linha.substring(igual + 1).trim();
            if (chave.equals("carga")) cargas.add(valor.split(";"));
            else if (chave.equals("descarga")) descargas.add(valor.split(";"));
            else if (chave.equals("tratos")) {
                for (String t : valor.split(",")) {
                    receitaDoTrato.put(Integer.parseInt(t.split(":")[0]), Integer.parseInt(t.split(":")[1]));
                }
            } else estado.put(chave, valor);
        }
    }

    private void atualizacoes(int porta) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(porta), 0);
        http.createContext("/update", troca -> {
            byte[] corpo = troca.getRequestBody().readAllBytes();
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            int tamanho = tamanhoDoArquivo(corpo, tipo == null ? "" : tipo);
            System.out.println("ATUALIZACAO " + tamanho);
            int codigo = tamanho < 0 ? 400 : 200;
            troca.sendResponseHeaders(codigo, -1);
            troca.close();
        });
        http.start();
    }

    /** Size of the first part of a multipart body, or -1 when the body has none. */
    static int tamanhoDoArquivo(byte[] corpo, String tipo) {
        int b = tipo.indexOf("boundary=");
        if (b < 0) return -1;
        String texto = new String(corpo, StandardCharsets.ISO_8859_1);
        String limite = "--" + tipo.substring(b + 9).replace("\"", "");
        int parte = texto.indexOf(limite);
        int inicio = parte < 0 ? -1 : texto.indexOf("\r\n\r\n", parte);
        int fim = inicio < 0 ? -1 : texto.indexOf("\r\n" + limite, inicio + 4);
        return fim < 0 ? -1 : fim - inicio - 4;
    }

    private void ouvir(int porta) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(porta)) {
            System.out.println("balanca pronta");
            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket pacote = new DatagramPacket(buffer, buffer.length);
                socket.receive(pacote);
                String comando = new String(pacote.getData(), 0, pacote.getLength(), StandardCharsets.ISO_8859_1);
                System.out.println("<- " + comando);
                String resposta;
                synchronized (this) {
                    try {
                        resposta = responder(comando);
                    } catch (RuntimeException e) {
                        resposta = null;
                        System.out.println("!! " + e);
                    }
                }
                if (resposta != null) {
                    System.out.println("-> " + resposta);
                    byte[] bytes = resposta.getBytes(StandardCharsets.ISO_8859_1);
                    DatagramPacket envio = new DatagramPacket(bytes, bytes.length, pacote.getAddress(), 6554);
                    // A device takes a moment to answer; the screens that open their own sockets
                    // bind 6554 only after sending.
                    respostas.schedule(() -> {
                        try {
                            socket.send(envio);
                        } catch (IOException e) {
                            System.out.println("!! " + e);
                        }
                    }, 20, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private String s(String chave, String padrao) {
        return estado.getOrDefault(chave, padrao);
    }

    private int n(String chave) {
        return Integer.parseInt(s(chave, "0"));
    }

    private void mudar(String chave, int valor) {
        estado.put(chave, String.valueOf(valor));
    }

    /** The items (load) or lotes (unload) of the current mode, as NAME:target. */
    private String[] etapas() {
        String lista = s(s("modo", "").equals("descarga") ? "lotes" : "itens", "");
        return lista.isEmpty() ? new String[0] : lista.split(",");
    }

    /**
     * Moves the current item or lote; past the last one the order is 16, "done" for the app. In
     * manual mode the order runs from 1 to 15.
     */
    private void mover(int passo) {
        int ordem = Math.max(1, n("ordem") + passo);
        if (s("modo", "").equals("manual")) {
            mudar("ordem", Math.min(15, ordem));
        } else {
            mudar("ordem", ordem > etapas().length ? 16 : ordem);
        }
    }

    String responder(String comando) {
        String[] c = comando.split(",");
        if (c.length < 2) return null;
        String tag = c[0] + "," + c[1];
        String modo = s("modo", "parado");
        int tag0 = Integer.parseInt(c[0]);
        switch (tag) {
            case "92,93":
                return tag + "," + (modo.equals("carga") ? 2 : modo.equals("parado") ? 1 : 0);
            case "93,93":
                return tag + "," + (modo.equals("descarga") ? 1 : 0);
            case "92,92": {
                int trato = Integer.parseInt(c[2]);
                boolean pronto = receitaDoTrato.getOrDefault(trato, 0) > 0;
                if (pronto) {
                    estado.put("modo", "carga");
                    mudar("ordem", 1);
                }
                return tag + "," + (pronto ? 1 : 0);
            }
            case "10,10":
                return tag + "," + s("horimetro", "0") + "," + s("serie", "0") + "," + s("versao", "0") + "," + s("entradas", "0");
            case "124,124":
                estado.put("modo", "manual");
                mudar("ordem", 1);
                return tag + ",1";
            case "80,80": {
                int m = modo.equals("carga") ? 1 : modo.equals("descarga") ? 2 : 0;
                int ordem = n("ordem");
                String[] etapas = etapas();
                String[] etapa = ordem >= 1 && ordem <= etapas.length ? etapas[ordem - 1].split(":") : new String[]{"-", "0"};
                return tag + "," + m + "," + ordem + "," + etapa[0] + "," + n("total") + "," + n("parcial") + "," + etapa[1] + "," + n("lock");
            }
            case "90,90":
            case "130,130":
                mudar("parcial", 0);
                return tag;
            case "91,91":
            case "133,133":
            case "129,129":
                mover(1);
                return tag;
            case "134,134":
            case "132,132":
                mover(-1);
                return tag;
            case "94,94":
            case "131,131":
                mudar("lock", 1 - n("lock"));
                return tag;
            case "125,125":
                return tag + "," + (modo.equals("manual") ? 1 : 0) + "," + n("manual_modo") + "," + n("ordem") + "," + n("alvo")
                        + "," + n("total") + "," + n("parcial") + "," + n("lock");
            case "126,126":
            case "127,127":
                mudar("alvo", Integer.parseInt(c[2]));
                return tag;
            case "128,128":
                mudar("manual_modo", 1 - n("manual_modo"));
                return tag;
            case "150,150":
                return tag + ",0,0,0,0,0,0,0,0,0,0," + n("adc") + ",0," + n("total") + ",";
            case "61,61":
                estado.put("ajustes", String.join(",", Arrays.copyOfRange(c, 2, 8)));
                return "60,60," + estado.get("ajustes");
            case "11,11":
                registros.clear();
                pacotes.clear();
                return tag + ",";
            case "60,61":
                return tag + "," + (linhasDeCarga().isEmpty() ? 0 : 1);
            case "70,71":
                return tag + "," + (linhasDeDescarga().isEmpty() ? 0 : 1);
            case "60,60":
                return linha(tag, linhasDeCarga(), Integer.parseInt(c[2]));
            case "70,70":
                return linha(tag, linhasDeDescarga(), Integer.parseInt(c[2]));
            case "110,110":
                return registroNvs(cargas, Integer.parseInt(c[2]), true);
            case "112,112":
                return registroNvs(descargas, Integer.parseInt(c[2]), false);
            default:
                break;
        }
        if (c[0].equals(c[1]) && (tag0 == 21 || tag0 == 31 || tag0 == 41 || tag0 == 42 || tag0 == 51)) {
            registros.put(tag0 + ":" + c[2], String.join(",", Arrays.copyOfRange(c, 3, c.length - 2)));
            if (tag0 == 51) receitaDoTrato.put(Integer.parseInt(c[2]), Integer.parseInt(c[4]));
            return tag + "," + c[2];
        }
        if (c[0].equals(c[1]) && (tag0 == 20 || tag0 == 30 || tag0 == 50)) {
            String registro = registros.get((tag0 + 1) + ":" + c[2]);
            return registro == null ? null : tag + "," + c[2] + "," + registro;
        }
        if (tag.equals("40,40")) {
            String nome = registros.get("42:" + c[2]), dados = registros.get("41:" + c[2]);
            return nome == null || dados == null ? null : tag + "," + c[2] + "," + nome + "," + dados;
        }
        if (c[0].equals(c[1]) && tag0 >= 114 && tag0 <= 123) {
            String dados = comando.substring(tag.length() + 1);
            pacotes.put(tag0, dados.substring(0, dados.length() - 1));
            if (tag0 == 122) {
                for (String t : pacotes.get(122).split(";")) {
                    receitaDoTrato.put(Integer.parseInt(t.split(":")[0]), Integer.parseInt(t.split(":")[1]));
                }
            }
            return tag + ",";
        }
        if (c[0].equals(c[1]) && tag0 >= 100 && tag0 <= 109) {
            // 100 items, 101-103 recipes, 104-106 lotes, 107-109 tratos: what 114-123 sent.
            int[] origem = {114, 118, 119, 120, 115, 116, 117, 121, 122, 123};
            String dados = pacotes.get(origem[tag0 - 100]);
            return dados == null ? null : tag + "," + dados;
        }
        return null;
    }

    /** One line a step: the carga's fields, then that item's, as 60,60 reads them. */
    private List<String> linhasDeCarga() {
        List<String> linhas = new ArrayList<>();
        for (String[] r : cargas) {
            for (int i = 4; i < r.length; i++) {
                linhas.add(r[0] + "," + r[1] + "," + r[2] + "," + r[3] + "," + passo(r[i], 1, 2, 0, 3, 4));
            }
        }
        return linhas;
    }

    private List<String> linhasDeDescarga() {
        List<String> linhas = new ArrayList<>();
        for (String[] r : descargas) {
            for (int i = 3; i < r.length; i++) {
                linhas.add(r[0] + "," + r[1] + "," + r[2] + "," + passo(r[i], 2, 3, 0, 1, 4, 5));
            }
        }
        return linhas;
    }

    /** The fields of one step (split by '/') in the given order, joined by commas. */
    private static String passo(String passo, int... ordem) {
        String[] campos = passo.split("/");
        StringBuilder s = new StringBuilder();
        for (int i : ordem) s.append(s.length() > 0 ? "," : "").append(campos[i]);
        return s.toString();
    }

    /** Line n (from 1) as "tag,n,fields", or "tag,0" past the last one. */
    private static String linha(String tag, List<String> linhas, int n) {
        return n >= 1 && n <= linhas.size() ? tag + "," + n + "," + linhas.get(n - 1) : tag + ",0";
    }

    /** Record n (from 1) in the 40-recipe layout, or the end tag (111 or 113) past the last one. */
    private static String registroNvs(List<String[]> registros, int n, boolean carga) {
        if (n < 1 || n > registros.size()) return carga ? "111,111," : "113,113,";
        String[] r = registros.get(n - 1);
        StringBuilder s = new StringBuilder(carga ? "110,110,carga:" : "112,112,descarga:").append(r[0])
                .append(";trato:").append(r[1]).append(";");
        int primeiro = carga ? 4 : 3;
        if (carga) s.append("receita:").append(r[2]).append(";");
        s.append("data:").append(r[primeiro - 1].replace('-', '/')).append(";");
        for (int i = primeiro; i < r.length; i++) {
            s.append(carga ? "item:" : "lote:").append(r[i].replace('/', '.')).append(";");
        }
        return s.toString();
    }
}
