package app.dalranex;

import java.util.ArrayDeque;

public final class VpnState {
    public final ArrayDeque<String> log = new ArrayDeque<>();
    public String status = "Desconectada";
    public boolean connected = false;

    // Remove caracteres de controle, chaves privadas, segredos e identificadores longos,
    // e junta tudo numa única linha.
    public static String sanitize(String s) {
        if (s == null) return "";
        return s
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
                .replaceAll("(?is)-----BEGIN[^-]*PRIVATE KEY-----.*?-----END[^-]*PRIVATE KEY-----", "[chave removida]")
                .replaceAll("(?i)(password|passwd|token|secret|authorization|cookie)(\\s*[:=]\\s*)[^\\s,;]+", "$1$2[removido]")
                .replaceAll("[A-Za-z0-9+/=_-]{48,}", "[identificador removido]")
                .replaceAll("[\\r\\n]+", " ")
                .trim();
    }
}
