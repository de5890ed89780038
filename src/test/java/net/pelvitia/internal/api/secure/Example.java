package net.pelvitia.internal.api.secure;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// The caller's part: one driver at each end of a connection; "none" as argument sends in plain mode.
public class Example {
	public static void main(String[] args) throws Exception {
		int encryptType=args.length>0 && args[0].equals("none") ? APICryptDriver.ENCRYPT_TYPE_NONE : APICryptDriver.ENCRYPT_TYPE_RIJNDAEL;
		APICryptDriver sender=new APICryptDriver(encryptType);
		APICryptDriver receiver=new APICryptDriver(encryptType);
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
		String line;
		while ((line=in.readLine())!=null) {
			byte[] tx=sender.encrypt(line.getBytes(StandardCharsets.UTF_8));
			// frames are split on the trailing zero byte
			byte[] frame=Arrays.copyOf(tx,tx.length-1);
			System.out.println(new String(frame,StandardCharsets.UTF_8));
			System.out.println(new String(receiver.decrypt(frame),StandardCharsets.UTF_8));
		}
	}
}
