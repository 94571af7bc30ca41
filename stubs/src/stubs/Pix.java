package stubs;

/**
 * Stand-in for the vendor's pix.jar (the bank's PIX client), which PixPagamentos and RegPag start
 * with "java -jar pix.jar <data inicial> <data final> <codigo> [matricula]". It only prints its
 * arguments, which the callers append to pixws.log.
 */
public class Pix {
    public static void main(String[] args) {
        System.out.println("pix.jar " + String.join(" ", args));
    }
}
