/*
 * Runs Hikari.MainTesteConexaoPropertiesHikari in a JVM of its own after Ambiente.preparar, and
 * checks that its output reports the connection opened and then closed.
 */
package Hikari;

import static org.junit.jupiter.api.Assertions.assertTrue;

import alvevio.Ambiente;

import org.junit.jupiter.api.Test;

class MainTesteConexaoPropertiesHikariTest {

    @Test
    void conectaComAKeyCriptografadaComoEnviada() throws Exception {
        Ambiente.preparar();
        String saida = Ambiente.rodar("", "Hikari.MainTesteConexaoPropertiesHikari");
        assertTrue(saida.contains("Conexão estabelecida com sucesso!"), saida);
        assertTrue(saida.contains("Conexão fechada com sucesso!"), saida);
    }
}
