/*
 * Integration test that starts the packaged web app in embedded Jetty on a free loopback port and
 * drives its upload and delete jobs through HTTP forms and SOAP calls. Each job is checked three
 * ways: the JSON answer, the FS_SYS_DOCUMENT table read directly over H2, and the files on disk or
 * in the repository reached through the app's own Spring bean. Helpers post multipart forms, parse
 * JSON answers into maps, and wrap SOAP bodies in envelopes. The server, client and database
 * access sit in static fields set up once for every test and shut down after the last.
 */
package com.dradavo.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradavo.core.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The jobs of the web app, called over HTTP and SOAP against the packaged web app (target/content) in Jetty.
 */
public class ContentJobsIT {

	/**
	 * Web app directory from the webapp.dir system property; the upload folders checked below live
	 * inside it.
	 */
	private static File webapp = new File(System.getProperty("webapp.dir"));
	private static Server server;
	private static String base;
	/**
	 * One shared client; by default it throws on error status codes, so a failing endpoint fails
	 * the test.
	 */
	private static RestTemplate rest = new RestTemplate();
	private static JdbcTemplate db;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back after start to build base.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// Adds annotation processing ahead of the jetty-web.xml step, so annotations and container
		// initializers in the web app are applied on start.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		server.setHandler(new WebAppContext(webapp.getPath(), "/"));
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// H2 connection with the URL from config.properties on the test class path, user sa and an
		// empty password, used to read rows the app has written.
		db = new JdbcTemplate(new SimpleDriverDataSource(new org.h2.Driver(), Config.getValue("jdbc.url"), "sa", ""));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void uploaderWritesEachFileAndRow() throws Exception {
		// Two parts share the field name file, so one request uploads two files.
		Map<String, Object> answer = post("/uploader?category=doc&remarks=note&area=110000&username=alice",
				"file", file("a.txt", "alpha".getBytes()), "file", file("b.txt", "beta".getBytes()));
		assertEquals(true, answer.get("status"));
		// docId lists the new row ids joined by commas, one per file; the checks below expect them
		// in upload order.
		String[] ids = ((String) answer.get("docId")).split(",");
		assertEquals(2, ids.length);
		Map<String, Object> data = data(answer);
		assertEquals("110000", data.get("S_ZQCODE"));
		assertNotNull(data.get("CREATE_DATE"));
		Map<String, Object> first = row(ids[0]);
		assertEquals("alice", first.get("S_USERNAME"));
		assertEquals("110000", first.get("S_ZQCODE"));
		assertNotNull(first.get("CREATE_DATE"));
		// S_PATH here is relative to upload-file under the working directory, not under the web
		// app directory.
		assertEquals("alpha", FileUtils.readFileToString(new File("upload-file", (String) first.get("S_PATH")), "UTF-8"));
		assertEquals("beta", FileUtils.readFileToString(new File("upload-file", (String) row(ids[1]).get("S_PATH")), "UTF-8"));
	}

	@Test
	public void contentUploaderStoresFilesInRepositoryAtVersion09() throws Exception {
		// No user or category fields are sent, so the answer reports the app's default user name.
		Map<String, Object> answer = post("/contentUploader", "file", file("a.txt", "alpha".getBytes()), "file",
				file("b.txt", "beta".getBytes()));
		assertEquals(true, answer.get("status"));
		assertEquals("demo_user", data(answer).get("USERNAME"));
		String[] ids = ((String) answer.get("docId")).split(",");
		assertEquals(2, ids.length);
		for (String id : ids) {
			// Each stored row records version 0.9 and a path inside the default user's folder.
			assertEquals("0.9", row(id).get("I_VERSION"));
			assertTrue(((String) row(id).get("S_PATH")).startsWith("/demo_user/"));
		}
	}

	@Test
	public void contentUploaderMergesChunksOnTheLast() throws Exception {
		// First of two chunks; its answer is ignored because the file is only merged when the last
		// chunk arrives.
		post("/contentUploader", "chunk", "0", "chunks", "2", "file", file("big.bin", "AAAA".getBytes()));
		Map<String, Object> answer = post("/contentUploader", "chunk", "1", "chunks", "2", "file",
				file("big.bin", "BBBB".getBytes()));
		assertEquals(true, answer.get("status"));
		File uploads = new File(webapp, "upload-content");
		// newName is the merged file's name in upload-content; its body is the chunks joined in
		// index order, AAAA then BBBB.
		assertEquals("AAAABBBB", FileUtils.readFileToString(new File(uploads, (String) answer.get("newName")), "UTF-8"));
		// The per-chunk files, named index_name, must be gone after the merge.
		assertFalse(new File(uploads, "0_big.bin").exists());
		assertFalse(new File(uploads, "1_big.bin").exists());
	}

	@Test
	public void delFileDeletesTheRowAndTheRepositoryFile() throws Exception {
		// A single file, so docId holds just one id.
		String id = (String) post("/contentUploader", "file", file("a.txt", "alpha".getBytes())).get("docId");
		Object path = row(id).get("S_PATH");
		// S_PATH is relative to the repository root, so repositoryFile prepends /content before
		// looking it up.
		assertNotNull(repositoryFile(path));
		// Deletion goes through a plain GET with the row id.
		rest.getForObject(base + "/delFile?documentId=" + id, String.class);
		assertNull(row(id));
		assertNull(repositoryFile(path));
	}

	@Test
	public void imgUploadWritesOriginalThumbnailAndRow() throws Exception {
		// A 300 by 150 image; the thumbnail is scaled to height 200, so 300*200/150 = 400 wide, as
		// ImageUtils.scale2Height computes.
		Map<String, Object> data = imgUpload(300, 150);
		Map<String, Object> row = row(data.get("DOCUMENTID"));
		// S_DESC records the original size as width*height.
		assertEquals("300*150", row.get("S_DESC"));
		assertEquals("img", row.get("S_TYPE"));
		assertEquals("110000", row.get("S_ZQCODE"));
		assertNotNull(row.get("CREATE_DATE"));
		assertTrue(new File(webapp, "upload-img/original/" + data.get("S_PATH")).isFile());
		BufferedImage thumb = ImageIO.read(new File(webapp, "upload-img/thumb/" + data.get("S_PATH")));
		assertEquals(200, thumb.getHeight());
		assertEquals(400, thumb.getWidth());
	}

	@Test
	public void uploadsRefuseOtherFileTypes() throws Exception {
		// One image and one video are uploaded first, so both upload folders exist and hold files
		// before the counts are taken.
		imgUpload(20, 10);
		videoUpload();
		int rows = db.queryForObject("select count(*) from FS_SYS_DOCUMENT", Integer.class);
		int files = FileUtils.listFiles(new File(webapp, "upload-img"), null, true).size();
		int videos = FileUtils.listFiles(new File(webapp, "upload-video"), null, true).size();
		// A valid PNG sent under a .txt name is refused, so the file name decides, not the bytes.
		assertEquals(false, post("/imgfile/imgupload", "file", file("a.txt", png(10, 10))).get("status"));
		// The SOAP upload with the same name must answer a bare false status.
		assertEquals("{\"status\":false}", imgUploadBySoap("a.txt"));
		// A .jsp file must be refused by the video upload too.
		assertEquals(false, post("/videofile/videoupload", "file", file("a.jsp", "<% %>".getBytes())).get("status"));
		// None of the refused uploads may have added a row or a file.
		assertEquals(rows, (int) db.queryForObject("select count(*) from FS_SYS_DOCUMENT", Integer.class));
		assertEquals(files, FileUtils.listFiles(new File(webapp, "upload-img"), null, true).size());
		assertEquals(videos, FileUtils.listFiles(new File(webapp, "upload-video"), null, true).size());
	}

	@Test
	public void imgDelDeletesRowAndBothFiles() throws Exception {
		Map<String, Object> data = imgUpload(20, 10);
		// Both the row id and the stored path are sent, as the delete needs them to find the row
		// and the two files.
		rest.postForObject(base + "/imgfile/imgdel", form("DOCUMENTID", data.get("DOCUMENTID"), "S_PATH",
				data.get("S_PATH")), String.class);
		assertImgDeleted(data);
	}

	@Test
	public void videoUploadWritesFileAndRow() throws Exception {
		Map<String, Object> data = videoUpload();
		assertEquals("video", row(data.get("DOCUMENTID")).get("S_TYPE"));
		assertArrayEquals("movie".getBytes(), FileUtils.readFileToByteArray(new File(webapp, "upload-video/"
				+ data.get("S_PATH"))));
	}

	@Test
	public void videoDelDeletesRowAndFile() throws Exception {
		Map<String, Object> data = videoUpload();
		rest.postForObject(base + "/videofile/videodel", form("DOCUMENTID", data.get("DOCUMENTID"), "S_PATH",
				data.get("S_PATH")), String.class);
		assertNull(row(data.get("DOCUMENTID")));
		assertFalse(new File(webapp, "upload-video/" + data.get("S_PATH")).exists());
	}

	@Test
	public void imgUploadBySoapWritesOriginalThumbnailAndRow() throws Exception {
		// The SOAP answer carries a JSON string in its return element, parsed here like an HTTP
		// answer.
		Map<String, Object> data = data(new ObjectMapper().readValue(imgUploadBySoap("soap.png"), Map.class));
		Map<String, Object> row = row(data.get("DOCUMENTID"));
		assertEquals("soap.png", row.get("S_NAME"));
		assertEquals("img", row.get("S_TYPE"));
		assertEquals(data.get("S_PATH"), row.get("S_PATH"));
		assertTrue(new File(webapp, "upload-img/original/" + data.get("S_PATH")).isFile());
		// The 30 by 10 PNG from imgUploadBySoap is thumbnailed to height 200.
		assertEquals(200, ImageIO.read(new File(webapp, "upload-img/thumb/" + data.get("S_PATH"))).getHeight());
	}

	@Test
	public void imgDelBySoapDeletesRowAndBothFiles() throws Exception {
		Map<String, Object> data = imgUpload(20, 10);
		// ImgDel takes its arguments without a namespace prefix, unlike videoDel below.
		soap("ImgFileWS", "imgfile", "<ws:ImgDel><arg0>" + data.get("DOCUMENTID") + "</arg0><arg1>" + data.get("S_PATH")
				+ "</arg1></ws:ImgDel>");
		assertImgDeleted(data);
	}

	@Test
	public void videoUploadBySoapWritesFileAndRow() throws Exception {
		Map<String, Object> data = videoUploadBySoap();
		Map<String, Object> row = row(data.get("DOCUMENTID"));
		assertEquals("soap.mp4", row.get("S_NAME"));
		assertEquals("video", row.get("S_TYPE"));
		assertArrayEquals("movie".getBytes(), FileUtils.readFileToByteArray(new File(webapp, "upload-video/"
				+ row.get("S_PATH"))));
	}

	@Test
	public void videoDelBySoapDeletesRowAndFile() throws Exception {
		Map<String, Object> data = videoUploadBySoap();
		soap("VideoFileWS", "videofile", "<ws:videoDel><ws:arg0>" + data.get("DOCUMENTID") + "</ws:arg0><ws:arg1>"
				+ data.get("S_PATH") + "</ws:arg1></ws:videoDel>");
		assertNull(row(data.get("DOCUMENTID")));
		assertFalse(new File(webapp, "upload-video/" + data.get("S_PATH")).exists());
	}

	@Test
	public void deleteGuardsLeaveRowAndFiles() throws Exception {
		// Guard cases: an id with an extra condition appended, and a path that climbs out of the
		// upload folder, must each leave the row and both files in place.
		Map<String, Object> img = imgUpload(20, 10);
		Object id = img.get("DOCUMENTID");
		// The id carries trailing text that would widen a where clause if used as it stands.
		rest.postForObject(base + "/imgfile/imgdel", form("DOCUMENTID", id + " or 1=1", "S_PATH", img.get("S_PATH")),
				String.class);
		// A path starting with ../ points outside the image folders.
		rest.postForObject(base + "/imgfile/imgdel", form("DOCUMENTID", id, "S_PATH", "../" + img.get("S_PATH")),
				String.class);
		// The same id check through the SOAP delete.
		soap("ImgFileWS", "imgfile", "<ws:ImgDel><arg0>" + id + " or 1=1</arg0><arg1>" + img.get("S_PATH")
				+ "</arg1></ws:ImgDel>");
		assertNotNull(row(id));
		assertTrue(new File(webapp, "upload-img/original/" + img.get("S_PATH")).isFile());
		assertTrue(new File(webapp, "upload-img/thumb/" + img.get("S_PATH")).isFile());

		// The same id check for the video delete.
		Map<String, Object> video = videoUpload();
		rest.postForObject(base + "/videofile/videodel", form("DOCUMENTID", video.get("DOCUMENTID") + " or 1=1",
				"S_PATH", video.get("S_PATH")), String.class);
		assertNotNull(row(video.get("DOCUMENTID")));
		assertTrue(new File(webapp, "upload-video/" + video.get("S_PATH")).isFile());
	}

	/**
	 * Uploads a generated PNG of the given size with category, remarks, area and user fields,
	 * asserts success and returns the answer's data map holding DOCUMENTID and S_PATH.
	 */
	private static Map<String, Object> imgUpload(int width, int height) throws Exception {
		Map<String, Object> answer = post("/imgfile/imgupload", "file", file("red.png", png(width, height)), "category",
				"pic", "remarks", "note", "area", "110000", "username", "alice");
		assertEquals(true, answer.get("status"));
		return data(answer);
	}

	private static void assertImgDeleted(Map<String, Object> data) {
		assertNull(row(data.get("DOCUMENTID")));
		assertFalse(new File(webapp, "upload-img/original/" + data.get("S_PATH")).exists());
		assertFalse(new File(webapp, "upload-img/thumb/" + data.get("S_PATH")).exists());
	}

	/**
	 * Sends a 30 by 10 PNG base64-encoded as arg0 and the file name as arg1, and returns the JSON
	 * text from the SOAP answer without parsing it.
	 */
	private static String imgUploadBySoap(String fileName) throws Exception {
		return soap("ImgFileWS", "imgfile", "<ws:ImgUpload><arg0>" + Base64.getEncoder().encodeToString(png(30, 10))
				+ "</arg0><arg1>" + fileName + "</arg1></ws:ImgUpload>");
	}

	/**
	 * Uploads a five-byte movie.mp4, asserts success and returns the answer's data map.
	 */
	private static Map<String, Object> videoUpload() throws Exception {
		Map<String, Object> answer = post("/videofile/videoupload", "file", file("movie.mp4", "movie".getBytes()),
				"category", "film", "username", "alice");
		assertEquals(true, answer.get("status"));
		return data(answer);
	}

	/**
	 * SOAP counterpart of videoUpload: the same bytes base64-encoded with the name soap.mp4, with
	 * the JSON answer parsed and its data map returned.
	 */
	private static Map<String, Object> videoUploadBySoap() throws Exception {
		String json = soap("VideoFileWS", "videofile", "<ws:videoUpload><ws:arg0>"
				+ Base64.getEncoder().encodeToString("movie".getBytes()) + "</ws:arg0><ws:arg1>soap.mp4</ws:arg1></ws:videoUpload>");
		return data(new ObjectMapper().readValue(json, Map.class));
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * A ByteArrayResource with a file name makes the form converter send the part as a file upload
	 * under that name.
	 */
	private static ByteArrayResource file(final String name, byte[] data) {
		return new ByteArrayResource(data) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	/**
	 * Reads arguments as name and value pairs; resources stay as file parts and anything else is
	 * sent as text, so an Integer id 5 becomes "5". An odd count makes fields[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static LinkedMultiValueMap<String, Object> form(Object... fields) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2) {
			form.add((String) fields[i], fields[i + 1] instanceof ByteArrayResource ? fields[i + 1] : String.valueOf(fields[i + 1]));
		}
		return form;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> post(String path, Object... fields) throws Exception {
		// The answer is read as text and parsed with Jackson into a map, whatever content type the
		// app replies with.
		return new ObjectMapper().readValue(rest.postForObject(base + path, form(fields), String.class), Map.class);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> data(Map<String, Object> answer) {
		return (Map<String, Object>) answer.get("data");
	}

	private static String soap(String service, String namespace, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_XML);
		// The ws prefix is bound to the service's namespace, built from the namespace argument.
		String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws."
				+ namespace + ".content.dradavo.com/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
		String answer = rest.postForObject(base + "/services/" + service, new HttpEntity<String>(envelope, headers), String.class);
		// The match is greedy, from the first return tag to the last closing one; without a match
		// the whole response is returned, so a failing assertion shows it.
		Matcher matcher = Pattern.compile("<return[^>]*>(.*)</return>").matcher(answer);
		return matcher.find() ? matcher.group(1) : answer;
	}

	/** The web app's fileSystemService, called by name since its classes come from the web app's own class loader. */
	private static Object repositoryFile(Object path) throws Exception {
		Object context = ((WebAppContext) server.getHandler()).getServletContext().getAttribute(
				WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		// Both calls go through reflection; findByPath takes full repository paths, hence the
		// /content prefix.
		Object service = context.getClass().getMethod("getBean", String.class).invoke(context, "fileSystemService");
		return service.getClass().getMethod("findByPath", String.class).invoke(service, "/content" + path);
	}

	private static Map<String, Object> row(Object id) {
		// The id is parsed to an integer, so ids given as String or Integer both work; the result
		// is null when no row matches.
		List<Map<String, Object>> rows = db.queryForList("select * from FS_SYS_DOCUMENT where DOCUMENTID=?",
				Integer.valueOf(id.toString()));
		return rows.isEmpty() ? null : rows.get(0);
	}
}
