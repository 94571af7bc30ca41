package alvevio;

import org.slf4j.LoggerFactory;

/***
 * Classe dedicada as operações de controle do servidor
 */
public class ESistema {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ESistema.class);

    /***
     * Retorna o valor de controle
     * @return sempre 0
     */
    public static int controle() {
        // Always returns 0.
        return 0;
    }

    /***
     * Libera o controle; não executa nenhuma operação
     * @param controle valor de controle
     */
    public void liberaControle(int controle) {

    }
}
