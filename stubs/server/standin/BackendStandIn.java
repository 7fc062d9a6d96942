// Stands in for the app's backend (the real server can't be had here). JDK HttpServer + org.json,
// in-memory state seeded from stubs/server/familia.json; every reply is computed from the requests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's backend, standing in for the real one: POST JSON to {@code /api/gk/<rota>}. The child
 * side authenticates with {@code device_token} in the body (given by {@code parear}), the guardian
 * side with {@code Authorization: Bearer <jwt>} (given by {@code auth}). GET {@code /files/...}
 * serves the update APK and the recorded audios.
 */
public final class BackendStandIn {
    public static final String DADOS_PADRAO = "stubs/server/familia.json";
    /** A child seen within this window counts as online. */
    private static final long ONLINE_MS = 10 * 60_000L;
    private static final long VALIDADE_JWT_S = 12 * 3600;
    private static final Set<String> DO_RESPONSAVEL =
            Set.of("auth/renovar", "dashboard", "sos/lista", "sos/aceitar", "comando/enviar", "ao-vivo");
    private static final Set<String> DA_CRIANCA = Set.of("saude", "checkin", "loc", "sos", "versao", "versao/relatar");
    private static final Set<String> RECADOS = Set.of("conversas", "pessoas", "direta", "abrir", "enviar",
            "audio/enviar", "audio/url", "recebido", "lido");

    private HttpServer http;
    private final JSONObject familia, responsavel, crianca, versao, smsModelo;
    private JSONArray contatos;
    private String contatosVersao;
    private JSONObject versaoRelatada;
    private byte[] apk;
    private String shaAnunciado;
    private final Set<String> deviceTokens = new HashSet<>();
    private final List<JSONObject> sos = new ArrayList<>(), checkins = new ArrayList<>(), posicoes = new ArrayList<>(),
            comandos = new ArrayList<>(), alertas = new ArrayList<>(), saudes = new ArrayList<>(),
            pedidos = new ArrayList<>(), conversas = new ArrayList<>(), mensagens = new ArrayList<>();
    private final Map<Long, byte[]> audios = new HashMap<>();
    private final Map<String, Integer> falhas = new HashMap<>();
    private final Map<String, Runnable> ganchos = new HashMap<>();
    private final byte[] segredo = new byte[32];
    private final SecureRandom rnd = new SecureRandom();
    private int geracao;
    private long seq = 1000;

    /** Loads the family from {@code arquivo} (relative to the working directory). */
    public BackendStandIn(String arquivo) throws Exception {
        JSONObject d = new JSONObject(Files.readString(Path.of(arquivo)));
        familia = d.getJSONObject("familia");
        responsavel = d.getJSONObject("responsavel");
        crianca = d.getJSONObject("crianca");
        contatos = d.optJSONArray("contatos") == null ? new JSONArray() : d.getJSONArray("contatos");
        contatosVersao = d.optString("contatos_versao", "1");
        smsModelo = d.optJSONObject("sms_modelo");
        versao = d.optJSONObject("versao") == null ? new JSONObject().put("version_code", 8) : d.getJSONObject("versao");
        JSONObject loc = crianca.optJSONObject("localizacao");
        if (loc != null) posicoes.add(loc);
        rnd.nextBytes(segredo);
    }

    public static BackendStandIn start(int port) throws Exception { return start(port, DADOS_PADRAO); }

    public static BackendStandIn start(int port, String arquivo) throws Exception {
        BackendStandIn s = new BackendStandIn(arquivo);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::atender);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : DADOS_PADRAO);
        System.out.println(s.baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/gk/"; }

    public void stop() { http.stop(0); }

    // ---- state for tests: read ---------------------------------------------------------------

    public synchronized List<JSONObject> sosRecebidos() { return copia(sos); }
    public synchronized List<JSONObject> checkins() { return copia(checkins); }
    public synchronized List<JSONObject> posicoes() { return copia(posicoes); }
    /** Every message: id, conversa, autor ("crianca:101" / "responsavel:r1"), autor_nome, tipo, corpo, seg, criado_em. */
    public synchronized List<JSONObject> mensagens() { return copia(mensagens); }
    public synchronized List<JSONObject> comandos() { return copia(comandos); }
    public synchronized List<JSONObject> relatosSaude() { return copia(saudes); }
    /** Every request: rota, corpo, em. */
    public synchronized List<JSONObject> pedidos() { return copia(pedidos); }
    public synchronized JSONObject versaoRelatada() { return versaoRelatada; }
    /** The live child: id, nome, codigo, telefone_chip, bateria, localizacao, ultima_sync_ms. */
    public synchronized JSONObject crianca() { return copia(List.of(crianca)).get(0); }

    // ---- state for tests: change -------------------------------------------------------------

    public synchronized void setContatos(JSONArray lista, String versaoLista) { contatos = lista; contatosVersao = versaoLista; }

    /** Announces a version; the APK is served at /files/gk_update.apk with its sha256. */
    public synchronized void setVersao(int versionCode, byte[] apkBytes, boolean obrigatoria, boolean soWifi) throws Exception {
        versao.put("version_code", versionCode).put("obrigatoria", obrigatoria).put("so_wifi", soWifi);
        apk = apkBytes;
        shaAnunciado = null;
    }

    /** Announces {@code sha} instead of the served APK's SHA-256 ("" announces none); null restores it. */
    public synchronized void setSha256Anunciado(String sha) { shaAnunciado = sha; }

    /** Makes {@code rota} answer {@code httpStatus}; 0 or less restores it. */
    public synchronized void setFalha(String rota, int httpStatus) {
        if (httpStatus > 0) falhas.put(rota, httpStatus); else falhas.remove(rota);
    }

    /** Runs {@code acao} once, when the next request to {@code rota} arrives and before it is answered. */
    public synchronized void aoReceber(String rota, Runnable acao) { ganchos.put(rota, acao); }

    /** Every JWT given so far stops being accepted (401). */
    public synchronized void expirarSessoes() { geracao++; }

    /** A device token as {@code parear} would give for the right code. */
    public synchronized String novoDeviceToken() {
        String t = "dt-" + hex(bytes(16));
        deviceTokens.add(t);
        return t;
    }

    /** A text message from one side to the other in their direct conversation; returns its id. */
    public synchronized long enviarRecado(boolean doResponsavel, String corpo) throws Exception {
        String r = "responsavel:" + responsavel.getString("id"), c = "crianca:" + crianca.getString("id");
        JSONObject conv = direta(doResponsavel ? r : c, doResponsavel ? c : r);
        return novaMensagem(conv, doResponsavel ? r : c, new JSONObject().put("tipo", "texto").put("corpo", corpo)).getLong("id");
    }

    /** An SOS as if posted by the child; returns its sos_id. */
    public synchronized long sosDaCrianca(String origem, Double lat, Double lng) throws Exception {
        JSONObject b = new JSONObject().put("origem", origem);
        if (lat != null && lng != null) b.put("lat", lat).put("lng", lng);
        return novoSos(b).getLong("sos_id");
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void atender(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                byte[] out;
                synchronized (this) {
                    out = path.equals("/files/gk_update.apk") ? apk
                            : path.startsWith("/files/audio/") ? audios.get(numero(path.substring(13).replace(".m4a", ""))) : null;
                }
                if (out == null) enviar(ex, 404, "text/plain", "nao encontrado".getBytes(StandardCharsets.UTF_8));
                else enviar(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "audio/mp4", out);
                return;
            }
            JSONObject r;
            if (!path.startsWith("/api/gk/")) r = st(404, erro("rota_desconhecida"));
            else if (!"POST".equals(ex.getRequestMethod())) r = st(405, erro("use_post"));
            else {
                Runnable gancho;
                synchronized (this) {
                    gancho = ganchos.remove(path.substring(8));
                }
                if (gancho != null) gancho.run();
                String corpo = new String(in, StandardCharsets.UTF_8).trim();
                JSONObject b;
                try {
                    b = corpo.isEmpty() ? new JSONObject() : new JSONObject(corpo);
                } catch (Exception e) {
                    b = null;
                }
                if (b == null) r = st(400, erro("json_invalido"));
                else synchronized (this) {
                    r = rota(path.substring(8), b, ex.getRequestHeaders().getFirst("Authorization"));
                }
            }
            int status = r.has("_http") ? (Integer) r.remove("_http") : 200;
            enviar(ex, status, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                enviar(ex, 500, "application/json; charset=utf-8", ("{\"ok\":false,\"erro\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static void enviar(HttpExchange ex, int status, String tipo, byte[] out) throws Exception {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private JSONObject rota(String rota, JSONObject b, String auth) throws Exception {
        pedidos.add(new JSONObject().put("rota", rota).put("corpo", b).put("em", iso(agora())));
        Integer falha = falhas.get(rota);
        if (falha != null) return st(falha, erro("falha simulada (http " + falha + ")"));
        if (rota.equals("parear")) return parear(b);
        if (rota.equals("auth")) return auth(b);
        boolean recado = rota.startsWith("recados/") && RECADOS.contains(rota.substring(8));
        if (!recado && !DO_RESPONSAVEL.contains(rota) && !DA_CRIANCA.contains(rota)) return st(404, erro("rota_desconhecida"));
        String eu;
        if (auth != null && auth.startsWith("Bearer ")) {
            String sub = validarJwt(auth.substring(7).trim());
            if (sub == null) return st(401, erro("sessao_expirada"));
            if (DA_CRIANCA.contains(rota)) return st(403, erro("rota_da_crianca"));
            eu = "responsavel:" + sub;
        } else {
            if (DO_RESPONSAVEL.contains(rota)) return st(401, erro("sem_sessao"));
            if (!deviceTokens.contains(b.optString("device_token", ""))) return st(401, erro("device_token_invalido"));
            eu = "crianca:" + crianca.getString("id");
            crianca.put("ultima_sync_ms", agora());
        }
        if (recado) return recados(rota.substring(8), b, eu);
        switch (rota) {
            case "auth/renovar": return sessao();
            case "dashboard": return dashboard();
            case "sos/lista": {
                JSONArray arr = new JSONArray();
                for (int i = sos.size() - 1; i >= 0; i--) arr.put(sos.get(i));
                return ok().put("sos", arr);
            }
            case "sos/aceitar": return aceitarSos(b.optLong("sos", 0));
            case "comando/enviar": {
                if (!crianca.getString("id").equals(b.optString("crianca_id"))) return st(404, erro("crianca_desconhecida"));
                if (b.optString("tipo").isBlank()) return st(400, erro("tipo_obrigatorio"));
                long id = ++seq;
                comandos.add(new JSONObject().put("comando_id", id).put("crianca_id", b.optString("crianca_id"))
                        .put("tipo", b.optString("tipo")).put("em", iso(agora())).put("status", "pendente"));
                return ok().put("comando_id", id);
            }
            case "ao-vivo": return aoVivo(b);
            case "saude": {
                JSONObject rel = semToken(b).put("em", iso(agora()));
                saudes.add(rel);
                String chip = b.optJSONObject("checks") == null ? "" : b.getJSONObject("checks").optString("telefone_chip", "");
                if (!chip.isBlank() && !chip.equals("null")) crianca.put("telefone_chip", chip);
                return ok().put("contatos", contatos).put("contatos_versao", contatosVersao)
                        .put("sms_modelo", smsModelo == null ? JSONObject.NULL : smsModelo);
            }
            case "checkin": {
                long id = ++seq;
                boolean comPos = posicao(b, "checkin");
                String rotulo = b.optString("rotulo", "").isBlank() ? "Estou bem" : b.optString("rotulo");
                checkins.add(semToken(b).put("checkin_id", id).put("em", iso(agora())));
                alerta("checkin", rotulo, comPos ? "Com localização" : "Sem localização", 0);
                return ok().put("checkin_id", id);
            }
            case "loc":
                return posicao(b, "loc") ? ok() : st(400, erro("lat_lng_obrigatorios"));
            case "sos": return novoSos(b);
            case "versao": {
                JSONObject v = new JSONObject(versao.toString());
                if (apk != null) {
                    v.put("url", "http://127.0.0.1:" + port() + "/files/gk_update.apk")
                            .put("sha256", shaAnunciado != null ? shaAnunciado : hex(MessageDigest.getInstance("SHA-256").digest(apk)));
                }
                return ok().put("data", v);
            }
            default: // versao/relatar
                versaoRelatada = semToken(b).put("em", iso(agora()));
                return ok();
        }
    }

    // ---- child -----------------------------------------------------------------------------

    private JSONObject parear(JSONObject b) throws Exception {
        if (!b.optString("codigo", "").trim().equals(crianca.getString("codigo"))) {
            JSONObject e = erro("codigo_invalido").put("mensagem", "Código não encontrado. Confira os 6 dígitos.");
            return st(404, e);
        }
        return ok().put("device_token", novoDeviceToken()).put("crianca_id", crianca.getString("id"))
                .put("crianca_nome", crianca.getString("nome")).put("nome", crianca.getString("nome"))
                .put("familia_id", familia.getString("id")).put("familia", familia.getString("nome"));
    }

    /** Takes lat/lng (and precisao_m) from the body as the child's last position. */
    private boolean posicao(JSONObject b, String origem) throws Exception {
        if (!b.has("lat") || !b.has("lng") || b.isNull("lat") || b.isNull("lng")) return false;
        JSONObject p = new JSONObject().put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng"))
                .put("precisao_m", b.has("precisao_m") ? b.get("precisao_m") : JSONObject.NULL)
                .put("capturado_em", iso(agora())).put("origem", origem);
        posicoes.add(p);
        crianca.put("localizacao", p);
        return true;
    }

    private JSONObject novoSos(JSONObject b) throws Exception {
        long id = ++seq;
        JSONObject s = new JSONObject().put("sos_id", id).put("crianca_id", crianca.getString("id"))
                .put("crianca", crianca.getString("nome")).put("status", "aberto").put("em", iso(agora()))
                .put("origem", b.optString("origem", "botao"));
        if (b.has("gatilho")) s.put("gatilho", b.optString("gatilho"));
        if (posicao(b, "sos")) s.put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng"));
        sos.add(s);
        alerta("sos", "SOS", "Pedido de socorro (" + s.getString("origem") + ")", id);
        return ok().put("sos_id", id);
    }

    private void alerta(String categoria, String titulo, String detalhe, long sosId) throws Exception {
        JSONObject a = new JSONObject().put("id", ++seq).put("categoria", categoria).put("titulo", titulo)
                .put("detalhe", detalhe).put("criado_em", iso(agora())).put("lido", false);
        if (sosId > 0) a.put("sos_id", sosId);
        alertas.add(a);
    }

    // ---- guardian ----------------------------------------------------------------------------

    private JSONObject auth(JSONObject b) throws Exception {
        if (!b.optString("email", "").trim().equalsIgnoreCase(responsavel.getString("email"))
                || !b.optString("senha", "").equals(responsavel.getString("senha"))) {
            return st(401, erro("e-mail ou senha inválidos"));
        }
        return sessao();
    }

    private JSONObject sessao() throws Exception {
        long exp = agora() / 1000 + VALIDADE_JWT_S;
        String cab = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String carga = b64(new JSONObject().put("sub", responsavel.getString("id")).put("exp", exp)
                .put("ger", geracao).put("jti", hex(bytes(6))).toString().getBytes(StandardCharsets.UTF_8));
        String jwt = cab + "." + carga + "." + assinar(cab + "." + carga);
        JSONArray familias = new JSONArray().put(new JSONObject().put("id", familia.getString("id"))
                .put("nome", familia.getString("nome")).put("papel", "responsavel"));
        return ok().put("jwt", jwt).put("exp", exp).put("nome", responsavel.getString("nome")).put("familias", familias);
    }

    /** The subject of a valid, unexpired JWT of the current generation, or null. */
    private String validarJwt(String jwt) {
        try {
            String[] p = jwt.split("\\.");
            if (p.length != 3 || !MessageDigest.isEqual(assinar(p[0] + "." + p[1]).getBytes(), p[2].getBytes())) return null;
            JSONObject c = new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
            return c.getLong("exp") > agora() / 1000 && c.getInt("ger") == geracao ? c.getString("sub") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject dashboard() throws Exception {
        long visto = crianca.optLong("ultima_sync_ms", 0);
        JSONArray al = new JSONArray();
        int naoLidos = 0;
        for (int i = alertas.size() - 1; i >= 0; i--) {
            al.put(alertas.get(i));
            if (!alertas.get(i).getBoolean("lido")) naoLidos++;
        }
        JSONObject c = new JSONObject().put("crianca_id", crianca.getString("id")).put("id", crianca.getString("id"))
                .put("nome", crianca.getString("nome")).put("telefone_chip", crianca.optString("telefone_chip", ""))
                .put("online", visto > 0 && agora() - visto < ONLINE_MS)
                .put("ultima_sync", visto > 0 ? iso(visto) : JSONObject.NULL)
                .put("bateria", crianca.has("bateria") ? crianca.get("bateria") : JSONObject.NULL)
                .put("localizacao", crianca.has("localizacao") ? crianca.get("localizacao") : JSONObject.NULL)
                .put("alertas", al).put("alertas_nao_lidos", naoLidos);
        for (int i = sos.size() - 1; i >= 0; i--) {
            if ("aberto".equals(sos.get(i).getString("status"))) {
                c.put("sos_aberto", sos.get(i));
                break;
            }
        }
        return ok().put("responsavel", responsavel.getString("nome")).put("criancas", new JSONArray().put(c));
    }

    private JSONObject aceitarSos(long id) throws Exception {
        for (JSONObject s : sos) {
            if (s.getLong("sos_id") != id) continue;
            if ("aberto".equals(s.getString("status"))) {
                s.put("status", "aceito").put("aceito_em", iso(agora())).put("aceito_por", responsavel.getString("nome"));
                for (JSONObject a : alertas) if (a.optLong("sos_id") == id) a.put("lido", true);
            }
            return ok().put("sos_id", id).put("status", s.getString("status"));
        }
        return st(404, erro("sos_nao_encontrado"));
    }

    private JSONObject aoVivo(JSONObject b) throws Exception {
        if (!crianca.getString("id").equals(b.optString("crianca"))) return st(404, erro("crianca_desconhecida"));
        JSONObject r = ok().put("crianca_id", crianca.getString("id"));
        JSONObject p = crianca.optJSONObject("localizacao");
        long desde = agora() - b.optLong("janela_min", 20) * 60_000L;
        if (p != null && Instant.parse(p.getString("capturado_em")).toEpochMilli() >= desde) {
            for (String k : new String[]{"lat", "lng", "precisao_m", "capturado_em"}) r.put(k, p.opt(k));
        }
        return r;
    }

    // ---- messages (both sides; eu = "crianca:<id>" or "responsavel:<id>") --------------------

    private JSONObject recados(String r, JSONObject b, String eu) throws Exception {
        if (r.equals("conversas")) {
            List<JSONObject> minhas = new ArrayList<>();
            for (JSONObject c : conversas) if (membros(c).contains(eu)) minhas.add(verConversa(c, eu));
            minhas.sort((x, y) -> y.optString("ultima_em").compareTo(x.optString("ultima_em")));
            return ok().put("conversas", new JSONArray(minhas)).put("nao_lidas_total", naoLidasTotal(eu));
        }
        if (r.equals("pessoas")) {
            JSONArray arr = new JSONArray();
            for (String m : new String[]{"responsavel:" + responsavel.getString("id"), "crianca:" + crianca.getString("id")}) {
                if (m.equals(eu)) continue;
                String tipo = m.substring(0, m.indexOf(':'));
                arr.put(new JSONObject().put("tipo", tipo).put("ref", m.substring(tipo.length() + 1)).put("nome", nome(m)).put("papel", tipo));
            }
            return ok().put("pessoas", arr);
        }
        if (r.equals("direta")) {
            String outro = b.optString("outro_tipo") + ":" + b.optString("outro_ref");
            if (nome(outro) == null || outro.equals(eu)) return st(404, erro("pessoa_desconhecida"));
            return ok().put("conversa_id", direta(eu, outro).getString("id")).put("titulo", nome(outro));
        }
        if (r.equals("recebido")) return ok().put("nao_lidas_total", naoLidasTotal(eu));
        if (r.equals("audio/url")) {
            for (JSONObject m : mensagens) {
                if (m.getLong("id") != b.optLong("mensagem", -1)) continue;
                if (!membros(conversa(m.getString("conversa"))).contains(eu)) return st(403, erro("nao_participa"));
                if (!audios.containsKey(m.getLong("id"))) return st(404, erro("sem_audio"));
                return ok().put("url", "http://127.0.0.1:" + port() + "/files/audio/" + m.getLong("id") + ".m4a");
            }
            return st(404, erro("mensagem_nao_encontrada"));
        }
        JSONObject conv = conversa(b.optString("conversa"));
        if (conv == null || !membros(conv).contains(eu)) {
            // abrir: 200 + ok:false + nao_participa makes the child forget its saved conversation
            return st(r.equals("abrir") ? 200 : 403, erro("nao_participa"));
        }
        switch (r) {
            case "abrir": {
                List<JSONObject> lista = new ArrayList<>();
                for (JSONObject m : mensagens) if (m.getString("conversa").equals(conv.getString("id"))) lista.add(m);
                int limite = Math.max(1, b.optInt("limite", 60));
                JSONArray arr = new JSONArray();
                for (JSONObject m : lista.subList(Math.max(0, lista.size() - limite), lista.size())) arr.put(verMensagem(m, conv, eu));
                marcarLido(conv, eu, Long.MAX_VALUE);
                return ok().put("conversa", verConversa(conv, eu)).put("mensagens", arr);
            }
            case "lido":
                marcarLido(conv, eu, b.optLong("ate", 0) > 0 ? b.optLong("ate") : Long.MAX_VALUE);
                return ok().put("nao_lidas_total", naoLidasTotal(eu));
            case "enviar": {
                if (b.optString("corpo", "").isBlank()) return st(400, erro("corpo_vazio"));
                JSONObject m = novaMensagem(conv, eu, new JSONObject().put("tipo", "texto").put("corpo", b.getString("corpo")));
                return ok().put("id", m.getLong("id")).put("mensagem", verMensagem(m, conv, eu));
            }
            default: { // audio/enviar
                byte[] audio;
                try {
                    audio = Base64.getDecoder().decode(b.optString("audio_b64", ""));
                } catch (IllegalArgumentException e) {
                    audio = new byte[0];
                }
                if (audio.length == 0) return st(400, erro("audio_vazio"));
                JSONObject m = novaMensagem(conv, eu, new JSONObject().put("tipo", "audio").put("seg", b.optInt("seg", 0))
                        .put("mime", b.optString("mime", "audio/mp4")));
                audios.put(m.getLong("id"), audio);
                return ok().put("id", m.getLong("id")).put("mensagem", verMensagem(m, conv, eu));
            }
        }
    }

    private JSONObject direta(String a, String b) throws Exception {
        for (JSONObject c : conversas) if (membros(c).containsAll(List.of(a, b))) return c;
        JSONObject c = new JSONObject().put("id", String.valueOf(++seq)).put("tipo", "direta")
                .put("membros", new JSONArray().put(a).put(b)).put("lido_ate", new JSONObject());
        conversas.add(c);
        return c;
    }

    private JSONObject novaMensagem(JSONObject conv, String autor, JSONObject m) throws Exception {
        m.put("id", ++seq).put("conversa", conv.getString("id")).put("autor", autor).put("autor_nome", nome(autor))
                .put("criado_ms", agora() / 1000 * 1000).put("criado_em", iso(agora()));
        mensagens.add(m);
        marcarLido(conv, autor, Long.MAX_VALUE);
        return m;
    }

    private void marcarLido(JSONObject conv, String quem, long ateMs) throws Exception {
        long ate = conv.getJSONObject("lido_ate").optLong(quem, 0);
        for (JSONObject m : mensagens) {
            if (m.getString("conversa").equals(conv.getString("id")) && m.getLong("criado_ms") <= ateMs) ate = Math.max(ate, m.getLong("id"));
        }
        conv.getJSONObject("lido_ate").put(quem, ate);
    }

    private int naoLidas(JSONObject conv, String eu) throws Exception {
        long ate = conv.getJSONObject("lido_ate").optLong(eu, 0);
        int n = 0;
        for (JSONObject m : mensagens) {
            if (m.getString("conversa").equals(conv.getString("id")) && !m.getString("autor").equals(eu) && m.getLong("id") > ate) n++;
        }
        return n;
    }

    private int naoLidasTotal(String eu) throws Exception {
        int n = 0;
        for (JSONObject c : conversas) if (membros(c).contains(eu)) n += naoLidas(c, eu);
        return n;
    }

    private JSONObject verConversa(JSONObject c, String eu) throws Exception {
        String outro = "";
        for (String m : membros(c)) if (!m.equals(eu)) outro = m;
        String tipo = outro.substring(0, outro.indexOf(':'));
        JSONObject v = new JSONObject().put("id", c.getString("id")).put("tipo", c.getString("tipo"))
                .put("titulo", nome(outro)).put("nome", nome(outro)).put("nao_lidas", naoLidas(c, eu))
                .put("outro", new JSONObject().put("tipo", tipo).put("ref", outro.substring(tipo.length() + 1)).put("nome", nome(outro)));
        for (int i = mensagens.size() - 1; i >= 0; i--) {
            JSONObject m = mensagens.get(i);
            if (!m.getString("conversa").equals(c.getString("id"))) continue;
            v.put("ultima_previa", "audio".equals(m.getString("tipo")) ? "Áudio (" + m.optInt("seg") + " s)" : m.getString("corpo"))
                    .put("ultima_em", m.getString("criado_em"));
            break;
        }
        return v;
    }

    private JSONObject verMensagem(JSONObject m, JSONObject conv, String eu) throws Exception {
        boolean meu = m.getString("autor").equals(eu), audio = "audio".equals(m.getString("tipo"));
        boolean lidaPeloOutro = false;
        for (String o : membros(conv)) {
            if (!o.equals(eu)) lidaPeloOutro = conv.getJSONObject("lido_ate").optLong(o, 0) >= m.getLong("id");
        }
        return new JSONObject().put("id", m.getLong("id")).put("tipo", m.getString("tipo"))
                .put("autor_nome", m.getString("autor_nome")).put("autor_tipo", m.getString("autor").split(":")[0])
                .put("sou_eu", meu).put("corpo", audio ? JSONObject.NULL : m.getString("corpo"))
                .put("tem_audio", audio).put("audio_seg", audio ? m.getInt("seg") : JSONObject.NULL)
                .put("audio_expirado", false).put("criado_em", m.getString("criado_em"))
                .put("estado", meu ? (lidaPeloOutro ? "lido" : "enviado") : JSONObject.NULL).put("apagada", false);
    }

    private JSONObject conversa(String id) throws Exception {
        for (JSONObject c : conversas) if (c.getString("id").equals(id)) return c;
        return null;
    }

    private static List<String> membros(JSONObject c) throws Exception {
        JSONArray a = c.getJSONArray("membros");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        return l;
    }

    private String nome(String membro) throws Exception {
        if (membro.equals("responsavel:" + responsavel.getString("id"))) return responsavel.getString("nome");
        if (membro.equals("crianca:" + crianca.getString("id"))) return crianca.getString("nome");
        return null;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private static JSONObject erro(String erro) {
        try {
            return new JSONObject().put("ok", false).put("erro", erro);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply with a status other than 200 (taken off again when sent). */
    private static JSONObject st(int status, JSONObject j) {
        try {
            return j.put("_http", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject semToken(JSONObject b) throws Exception {
        JSONObject c = new JSONObject(b.toString());
        c.remove("device_token");
        return c;
    }

    private static List<JSONObject> copia(List<JSONObject> l) {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject o : l) out.add(new JSONObject(o.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static long agora() { return System.currentTimeMillis(); }

    /** ISO-8601 in UTC, whole seconds (e.g. 2025-01-10T12:00:00Z). */
    private static String iso(long ms) { return Instant.ofEpochMilli(ms / 1000 * 1000).toString(); }

    private static long numero(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private String assinar(String dados) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(segredo, "HmacSHA256"));
        return b64(mac.doFinal(dados.getBytes(StandardCharsets.UTF_8)));
    }
}
