/*
 * Command-line entry point that runs CepProcessor over every stored CEP.
 */
package util;

public class CEP {

    public static void main(String[] args) throws InterruptedException {
        CepProcessor processor = new CepProcessor();
        processor.processarTodosCeps();
    }
}
