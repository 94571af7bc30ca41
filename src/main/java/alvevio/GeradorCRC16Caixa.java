package alvevio;

import java.nio.charset.StandardCharsets;

public class GeradorCRC16Caixa {

    /**
     * CRC of the Pix "BR Code" (CRC-16/CCITT-FALSE: polynomial 0x1021, start 0xFFFF) over the
     * text up to and including "6304", as 4 upper-case hex digits. "123456789" gives "29B1".
     */
    public static String gerarCrc16(String s) {
        int crc = 0xFFFF;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }
}
