package br.com.cymera.crianca.responsavel;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sessão do responsável no app: guarda o JWT do servidor e o renova antes
 * que ele vença, por {@code auth/renovar} ou, se isso não servir, pelo login
 * com o e-mail e a senha guardados.
 */
public final class Sessao {

    private static final String TAG = "GkSessao";

    public static final Sessao INSTANCE = new Sessao();

    /** Renova a cada 6h mesmo com o token ainda longe de vencer. */
    private static final long RENOVAR_A_CADA_MS = 6L * 3600 * 1000;

    /** Falhou a renovação? Não martela o servidor; tenta de novo em 30 min. */
    private static final long RETENTAR_EM_MS = 30 * 60 * 1000;

    /** Margem antes do {@code exp} em que o token já conta como vencido. */
    private static final long MARGEM_S = 300;

    private Sessao() {}

    /**
     * Garante um bearer válido para a próxima chamada, renovando a sessão
     * quando ela está perto de vencer ou foi renovada há mais de 6h.
     * @return sessão viva, ou false se não há sessão que sirva
     */
    public boolean garantir(Context ctx) {
        RespStore store = new RespStore(ctx);
        if (!store.getLogado()) {
            return false; // sem sessão alguma
        }
        long agora = System.currentTimeMillis() / 1000;
        // An exp of 0 means no known expiry, so the token never counts as expired. Otherwise it
        // counts as expired MARGEM_S early: with exp = 10000, it is expired from agora = 9700.
        boolean vencido = store.getExp() > 0 && agora >= store.getExp() - MARGEM_S;
        boolean velho =
                System.currentTimeMillis() - store.getRenovadoEmMs() >= RENOVAR_A_CADA_MS;
        if (!vencido && !velho) {
            return true;
        }
        boolean renovou = reautenticar(ctx);
        // Example: after the rewind, renovadoEmMs = now − 6h + 30min, so the elapsed time reads
        // 5h30. velho turns true again only 30 minutes later.
        if (!renovou) {
            // Não culpa o token: recua o "renovado em" para que a próxima
            // tentativa aconteça daqui a RETENTAR_EM_MS, não na próxima chamada.
            store.setRenovadoEmMs(System.currentTimeMillis() - RENOVAR_A_CADA_MS + RETENTAR_EM_MS);
        }
        if (renovou) {
            return true;
        }
        // Renewal failed. The session survives only if the token is not yet inside the expiry
        // margin.
        if (!vencido) {
            return true; // só a renovação preventiva falhou; o token atual ainda serve
        }
        return false;
    }

    /** Resultado de um login com e-mail e senha. */
    public static final class Resultado {
        private final boolean ok;
        /** O pedido não chegou ao servidor (sem rede). */
        private final boolean semRede;
        /** Motivo da falha; null se ok ou sem rede. */
        private final String erro;

        public Resultado(boolean ok, boolean semRede, String erro) {
            this.ok = ok;
            this.semRede = semRede;
            this.erro = erro;
        }

        public final String getErro() {
            return erro;
        }

        public final boolean getOk() {
            return ok;
        }

        public final boolean getSemRede() {
            return semRede;
        }
    }

    /** Entra com e-mail e senha: serve no primeiro acesso e quando renovar não dá mais. */
    public Resultado login(Context ctx, String email, String senha) {
        try {
            JSONObject body = new JSONObject()
                    .put("email", email.trim())
                    .put("senha", senha)
                    .put("aparelho", "relogio");
            RespApi.Resp r = RespApi.INSTANCE.post("auth", body, null);
            JSONObject jw = r.getJson();
            // An HTTP success without a non-blank "jwt" also counts as a failed login.
            if (!r.getOk() || jw == null || jw.optString("jwt", "").isBlank()) {
                boolean rede = r.getSemRede();
                String erro = null;
                // With no network, erro stays null. Otherwise it falls back to "erro <code>" when
                // the server gave no message.
                if (!rede) {
                    erro = r.getErro();
                    if (erro == null) {
                        erro = "erro " + r.getCode();
                    }
                }
                return new Resultado(false, rede, erro);
            }
            // The trimmed e-mail is stored, so a later automatic login sends the same form.
            guardar(ctx, jw, email.trim(), senha);
            Log.i(TAG, "sessao aberta; vence em " + jw.optLong("exp", 0));
            return new Resultado(true, false, null);
        } catch (JSONException e) {
            // relancar throws the JSONException unchecked. This throw only satisfies the compiler.
            throw relancar(e);
        }
    }

    /**
     * Renova usando o próprio JWT (rota auth/renovar), sem a senha. Se isso
     * não servir e o servidor foi alcançado, cai no login com o e-mail e a
     * senha guardados. Devolve true => sessão nova guardada.
     */
    public boolean reautenticar(Context ctx) {
        RespStore store = new RespStore(ctx);
        String jwt = store.getJwt();
        boolean temJwt = jwt != null && !jwt.isBlank();
        if (temJwt) {
            RespApi.Resp r = RespApi.INSTANCE.post("auth/renovar", new JSONObject(), jwt);
            JSONObject jw = r.getJson();
            if (r.getOk() && jw != null && !jw.optString("jwt", "").isBlank()) {
                // Null e-mail and password leave the stored credentials as they were.
                guardar(ctx, jw, null, null);
                Log.i(TAG, "sessao renovada por auth/renovar");
                return true;
            }
            // Sem rede o servidor nem foi consultado: tentar o login agora também não chegaria.
            if (r.getSemRede()) {
                return false;
            }
            Log.i(TAG, "auth/renovar nao serviu (http " + r.getCode() + "); reautenticando por e-mail");
        }
        // Renovar pelo JWT falhou ou não há JWT: usa as credenciais guardadas.
        String email = store.getEmail();
        String senha = store.getSenha();
        if (email != null && !email.isBlank() && senha != null && !senha.isBlank()) {
            // A successful login here also overwrites the stored e-mail, password and renewal
            // time.
            return login(ctx, email, senha).getOk();
        }
        return false;
    }

    /**
     * A sessão precisa de um novo login com senha? Sim se nunca entrou, ou se
     * o token venceu e não há e-mail e senha guardados para entrar sozinho.
     */
    public boolean precisaEntrarDeNovo(Context ctx) {
        RespStore store = new RespStore(ctx);
        if (!store.getLogado()) {
            return true; // nunca entrou
        }
        long agora = System.currentTimeMillis() / 1000;
        // No MARGEM_S here, unlike garantir: the token counts as expired only once exp is actually
        // reached.
        boolean vencido = store.getExp() > 0 && agora >= store.getExp();
        if (!vencido) {
            return false; // token ainda vivo: reautenticar() resolve sozinho
        }
        // Vencido: só entra sozinho de novo com e-mail e senha guardados.
        String email = store.getEmail();
        String senha = store.getSenha();
        return email == null || email.isBlank() || senha == null || senha.isBlank();
    }

    private void guardar(Context ctx, JSONObject jw, String email, String senha) {
        try {
            RespStore store = new RespStore(ctx);
            // getString throws if "jwt" is missing. Every caller checks for a non-blank "jwt"
            // first.
            store.setJwt(jw.getString("jwt"));
            store.setExp(jw.optLong("exp", 0));
            String nome = jw.optString("nome", "");
            // A JSON null can come back as the text "null". Neither that nor a blank name
            // overwrites the stored name.
            if (!nome.isBlank() && !nome.equals("null")) {
                store.setNome(nome);
            }
            // An absent "familias" keeps the previously stored list.
            JSONArray familias = jw.optJSONArray("familias");
            if (familias != null) {
                store.setFamiliasJson(familias.toString());
            }
            if (email != null) {
                store.setEmail(email);
            }
            if (senha != null) {
                store.setSenha(senha);
            }
            // Restarts the 6h count used by garantir.
            store.setRenovadoEmMs(System.currentTimeMillis());
        } catch (JSONException e) {
            throw relancar(e);
        }
    }

    /** Relança uma exceção checada sem precisar declará-la. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(Throwable t) throws T {
        // Because of erasure the cast does nothing at run time, so the checked exception
        // propagates unchanged. The RuntimeException return type lets callers write "throw
        // relancar(e)".
        throw (T) t;
    }
}
