/*
 * Checks that the machine binding code has a fixed format and repeats between calls, and that
 * checkBinding refuses bad key files. A key file holds two lines: a code and a base64 SHA1withRSA
 * signature of it. Here the signature is always made with a fresh key, so every file is refused,
 * and the message shows which check failed.
 */
package ru.telronor.bclient.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

import ru.telronor.bclient.TestSupport;

public class BindingTest {
	private final Binding binding = new Binding();

	@Test
	public void codeComesFromThisMachine() throws Exception {
		String code = binding.getBindingCode();
		assertTrue(code, code.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"));
		assertEquals(code, binding.getBindingCode());
	}

	private String refusal(String codeLine, String identCode) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(TestSupport.rsa().getPrivate()); // не ключ банка
		s.update(codeLine.getBytes());
		File key = File.createTempFile("hwkey", ".key");
		key.deleteOnExit();
		Files.write(key.toPath(), (codeLine + "\n" + Base64.getEncoder().encodeToString(s.sign()) + "\n")
				.getBytes(StandardCharsets.UTF_8));
		try {
			binding.checkBinding(key, identCode);
		} catch (BindingException e) {
			return e.getMessage();
		}
		fail("ключевой файл принят");
		return null;
	}

	@Test
	public void keyFileForAnotherCodeOrSignedByAnotherKeyIsRefused() throws Exception {
		// The plugin made here supplies a bank certificate from another fresh key, so the key
		// files' signatures never match it.
		TestSupport.plugin(TestSupport.rsa());
		String code = binding.getBindingCode();
		// This file fails both checks, and the message is expected to report the code mismatch.
		assertTrue(refusal("1111222233334444", code).contains("не совпадает"));
		// The machine's own code without hyphens makes the signature the only thing wrong.
		assertTrue(refusal(code.replace("-", ""), code).contains("испорчен"));
	}
}
