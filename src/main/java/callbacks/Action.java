/*
 * One callback with no arguments whose run returns an untyped Object.
 */
package callbacks;

/** Uma ação da tela inicial: HomeAction a implementa e o botão de SOS a roda ao ser tocado. */
public interface Action {
    Object run();
}
