/**
 * Stand-in for the Welvivo client that the launcher starts: prints one line naming itself, its
 * Java version and its working directory, then exits.
 */
public class WelvivoClient {

    public static void main(String[] args) {
        System.out.println("Welvivo client stand-in on Java " + System.getProperty("java.version")
            + " in " + System.getProperty("user.dir"));
    }
}
