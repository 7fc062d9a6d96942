package app.network

/** A rede ativa: o tipo ("wifi", "celular", "outro" ou "sem_rede") e a chave curta dela. */
data class NetworkState(val kind: String, val anchor: String)
