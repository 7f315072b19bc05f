/*
 * Shows the shared helpers in one run: a text is encrypted and decrypted as hex, a file's SHA-256
 * is printed, and a shell command is run with its exit code and standard output shown.
 */
import com.prinetix.common.Cipher;
import com.prinetix.common.CmdExecute;
import com.prinetix.common.EncodeType;
import com.prinetix.common.FileHash;

import java.io.File;

/**
 * Encrypts and decrypts a text, prints a file's SHA-256 and runs a shell command.
 * Usage: Example <text> <file> <command>
 */
public class Example {

    public static void main(String[] args) {
        // Each of the three arguments is optional, and a missing one takes the default on its
        // line, so a run with no arguments still does all three steps.
        String text = args.length > 0 ? args[0] : "hello prinetix";
        String file = args.length > 1 ? args[1] : "pom.xml";
        String command = args.length > 2 ? args[2] : "uname -a";

        String encrypted = Cipher.encryptText(text, EncodeType.HEX);
        System.out.println("encrypted: " + encrypted);
        System.out.println("decrypted: " + Cipher.decryptText(encrypted, EncodeType.HEX));

        System.out.println("sha256 " + file + ": " + FileHash.SHA256.checksum(new File(file)));

        // setCommand comes before execCmd in the same chain, so the command is set before it runs;
        // the exit code and output are then read back from the same object.
        CmdExecute cmdExecute = new CmdExecute().setCommand(command).execCmd();
        System.out.println("$ " + command + " (exit " + cmdExecute.getReturnCode() + ")");
        System.out.println(cmdExecute.getStdOut());
    }
}
