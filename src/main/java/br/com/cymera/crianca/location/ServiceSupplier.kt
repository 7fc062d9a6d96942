package br.com.cymera.crianca.location

/** Quem o detector de movimento avisa quando o aparelho se mexe. */
fun interface ServiceSupplier {
    fun aoMover()
}
