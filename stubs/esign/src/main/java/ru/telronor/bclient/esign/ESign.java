// Stand-in for the e-sign program that SignDocsMenuHandler starts for an urgent commitment
// (jre8/bin/java -jar plugins/ru.telronor.bclient.esign_1.0.3.jar OID KEY PASSWORD, in the program's
// working folder). GOST signing of the PDF is not rebuilt: it writes OID_signed.pdf from OID.pdf as it is.
package ru.telronor.bclient.esign;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ESign {
	public static void main(String[] args) throws Exception {
		File pdf = new File(args[0] + ".pdf");
		Files.copy(pdf.toPath(), new File(args[0] + "_signed.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println(pdf + " signed with the key " + args[1]);
	}
}
