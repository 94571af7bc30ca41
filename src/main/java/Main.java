public class Main {
    public static void main(String[] args) {
        String base64Pdf = "x"; // Substitua pela sua string em base64
    }
}
