package app.listeners;

/** Estados do botão de SOS, na ordem que HomeAction lê (1 contagem, 2 enviando). */
public enum ButtonState {
    PARADO,
    CONTAGEM,
    ENVIANDO,
    ENVIADO,
    FALHOU
}
