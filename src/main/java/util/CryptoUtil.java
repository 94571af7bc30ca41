package util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key of alvevio.properties (the database password) is kept as Base64(iv + AES/GCM text).
 * gerar encrypts it in place (command "crypto <arquivo>"); decrypt is its inverse.
 */
public class CryptoUtil implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(CryptoUtil.class);
    private static final SecretKeySpec CHAVE = new SecretKeySpec(
            "AlveVio-Gestor-Chave-2025-Sietex".getBytes(StandardCharsets.UTF_8), 0, 16, "AES");
    private static final int IV = 12;

    // null gives null and "" gives ""; a text that is not encrypted throws IllegalArgumentException.
    public static String decrypt(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        try {
            byte[] dados = Base64.getDecoder().decode(s.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, CHAVE, new GCMParameterSpec(128, dados, 0, IV));
            return new String(cipher.doFinal(dados, IV, dados.length - IV), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IllegalArgumentException("key não criptografada");
        }
    }

    static String encrypt(String s) throws GeneralSecurityException {
        byte[] iv = new byte[IV];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, CHAVE, new GCMParameterSpec(128, iv));
        byte[] texto = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));
        byte[] dados = new byte[IV + texto.length];
        System.arraycopy(iv, 0, dados, 0, IV);
        System.arraycopy(texto, 0, dados, IV, texto.length);
        return Base64.getEncoder().encodeToString(dados);
    }

    /**
     * Encrypts the key line of the properties file caminho in place, unless it already holds an
     * encrypted key. The other lines stay as they are.
     */
    public static void gerar(String caminho) throws IOException, GeneralSecurityException {
        Path arquivo = Paths.get(caminho);
        List<String> linhas = Files.readAllLines(arquivo, StandardCharsets.ISO_8859_1);
        boolean alterado = false;
        for (int i = 0; i < linhas.size(); i++) {
            String[] partes = linhas.get(i).split("\\s*[=:]\\s*", 2);
            if (partes.length == 2 && partes[0].trim().equals("key")) {
                try {
                    if (!partes[1].trim().isEmpty()) {
                        decrypt(partes[1]);
                        logger.info("key de {} já está criptografada", caminho);
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    // texto puro: criptografa abaixo
                }
                linhas.set(i, "key=" + encrypt(partes[1].trim()));
                alterado = true;
            }
        }
        if (alterado) {
            Files.write(arquivo, linhas, StandardCharsets.ISO_8859_1);
            logger.info("key de {} criptografada", caminho);
        }
    }

    @Override
    public void close() {
        logger.info("CryptoUtil finalizado");
    }
}
