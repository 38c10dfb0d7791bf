package app.model;

/**
 * Traductor de textos.
 */
public interface Translator {
    /**
     * @param text Texto a traducir.
     * @return El texto traducido.
     */
    String translate(String text);
}
