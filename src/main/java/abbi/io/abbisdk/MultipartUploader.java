package abbi.io.abbisdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {

	private final String boundary;
	private PrintWriter writer;
	private String charset;
	private OutputStream outputStream;
	private HttpURLConnection connection;

	/**
	 * This constructor initializes a new HTTP request with content type
	 * set to multipart/form-data
	 */
	public MultipartUploader(String requestURL, String charset) throws IOException {
		this.charset = charset;
            
		// creates a unique boundary based on time stamp
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

		connection.setRequestProperty("User-Agent", "ABBI SDK Agent");

		outputStream = connection.getOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
				true);
	}

	/**
	 * Completes the request and receives response from the server.
	 * @return a list of Strings as response in case the server returned
	 * status OK, otherwise an exception is thrown.
	 */
	public List<String> readResponse() throws IOException {
		List<String> response = new ArrayList<String>();
		writer.append("\r\n").flush();

		writer.append("--").append(boundary).append("--").append("\r\n");
		writer.close();

		// checks server's status code first
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
			reader.close();
			connection.disconnect();
		} else {
			throw new IOException("" + status);
		}

		return response;
	}

	/**
	 * Adds a upload file section to the request
	 *
	 * @param fieldName  name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @param fileName   file name sent in the Content-Disposition header
	 */
	public void addFile(String fieldName, File uploadFile, String fileName)
			throws IOException {
		writer.append("--").append(boundary).append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName
						+ "\"; filename=\""
						+ fileName + "\"")
				.append("\r\n");
		writer.append(
				"Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		writer.flush();

		byte[] buffer = new byte[4096];
		int bytesRead = -1;

		FileInputStream inputStream = new FileInputStream(uploadFile);

		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}

		outputStream.flush();
		inputStream.close();

		writer.append("\r\n");
		writer.flush();
	}

}
