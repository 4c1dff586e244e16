/*
 * Part of the backend stand-in (not the real thing): the catalogue, read from the plain-text book folders
 * stubs/books/<bookId>/, and each book's zip with a Chapters.sqlite built from those text files.
 * A folder holds book.properties (the BOOK row and the catalogue fields), parents.txt ("chapter parent" per
 * line), chapters/<id>.txt ("key: value" header lines, a blank line, then the chapter XML) and the files
 * that go into the zip as they are (cover.png, images/, sounds/, paper/).
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Books {

	static final Map<Integer, String> categories = new TreeMap<>();

	static class Book {
		String id, categoryName, cover;
		int categoryId, price;
		boolean featured;
		Properties props;
		byte[] zip;

		String get(String key) {
			return props.getProperty(key, "");
		}
	}

	static Map<String, Book> load(File dir) throws Exception {
		categories.clear();
		Properties cats = properties(new File(dir, "categories.properties"));
		for (String k : cats.stringPropertyNames())
			categories.put(Integer.parseInt(k), cats.getProperty(k));
		Map<String, Book> books = new LinkedHashMap<>();
		File[] folders = dir.listFiles(f -> new File(f, "book.properties").isFile());
		java.util.Arrays.sort(folders);
		for (File f : folders) {
			Book b = new Book();
			b.id = f.getName();
			b.props = properties(new File(f, "book.properties"));
			b.categoryId = Integer.parseInt(b.get("category_id"));
			b.categoryName = categories.get(b.categoryId);
			b.price = Integer.parseInt(b.get("price"));
			b.featured = "1".equals(b.get("featured"));
			File cover = new File(f, "cover.png");
			b.cover = cover.exists() ? Base64.getEncoder().encodeToString(Files.readAllBytes(cover.toPath())) : null;
			b.zip = zip(b, f.toPath());
			books.put(b.id, b);
		}
		return books;
	}

	static Properties properties(File f) throws Exception {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** Chapters.sqlite first, then every other file of the folder, with explicit directory entries. */
	static byte[] zip(Book b, Path folder) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
			z.putNextEntry(new ZipEntry("Chapters.sqlite"));
			z.write(sqlite(b, folder));
			for (Path p : walk.sorted().collect(Collectors.toList())) {
				String name = folder.relativize(p).toString().replace(File.separatorChar, '/');
				if (name.isEmpty() || name.equals("book.properties") || name.equals("parents.txt") || name.startsWith("chapters"))
					continue;
				boolean isDir = Files.isDirectory(p);
				z.putNextEntry(new ZipEntry(isDir ? name + "/" : name));
				if (!isDir)
					z.write(Files.readAllBytes(p));
			}
		}
		return bytes.toByteArray();
	}

	static byte[] sqlite(Book b, Path folder) throws Exception {
		File db = File.createTempFile("Chapters", ".sqlite");
		db.delete();
		List<int[]> edges = new ArrayList<>();
		for (String line : Files.readAllLines(folder.resolve("parents.txt")))
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] e = line.trim().split("\\s+");
				edges.add(new int[] {Integer.parseInt(e[0]), Integer.parseInt(e[1])});
			}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE BOOK (book_uniqueid TEXT, title TEXT, author_name TEXT, category_id INTEGER, "
					+ "category_name TEXT, features TEXT, lang TEXT, version INTEGER, options TEXT)");
			s.executeUpdate("CREATE TABLE CHAPTERS (chapter_id INTEGER, book_id TEXT, parent_id INTEGER, title TEXT, "
					+ "description TEXT, conditions TEXT, content TEXT, sound TEXT, is_index INTEGER)");
			s.executeUpdate("CREATE TABLE PARENTS (chapter_id INTEGER, parent_id INTEGER)");
			try (PreparedStatement i = c.prepareStatement("INSERT INTO BOOK VALUES (?,?,?,?,?,?,?,?,?)")) {
				Object[] row = {b.id, b.get("title"), b.get("author_name"), b.categoryId, b.categoryName,
						b.get("features"), b.get("lang"), Integer.parseInt(b.get("version")), b.get("options")};
				for (int k = 0; k < row.length; k++)
					i.setObject(k + 1, row[k]);
				i.executeUpdate();
			}
			try (PreparedStatement i = c.prepareStatement("INSERT INTO PARENTS VALUES (?,?)")) {
				for (int[] e : edges) {
					i.setInt(1, e[0]);
					i.setInt(2, e[1]);
					i.executeUpdate();
				}
			}
			File[] files = folder.resolve("chapters").toFile().listFiles((d, n) -> n.endsWith(".txt"));
			java.util.Arrays.sort(files);
			try (PreparedStatement i = c.prepareStatement("INSERT INTO CHAPTERS VALUES (?,?,?,?,?,?,?,?,?)")) {
				for (File f : files) {
					int id = Integer.parseInt(f.getName().replace(".txt", ""));
					String text = Files.readString(f.toPath());
					int split = text.indexOf("\n\n");
					Map<String, String> head = new LinkedHashMap<>();
					for (String line : text.substring(0, split).split("\n")) {
						if (line.startsWith("#"))
							continue;
						int colon = line.indexOf(':');
						head.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
					}
					int parent = -1; // the first edge of this chapter in parents.txt
					for (int[] e : edges)
						if (e[0] == id) {
							parent = e[1];
							break;
						}
					Object[] row = {id, b.id, parent, head.getOrDefault("title", ""), head.getOrDefault("description", ""),
							head.getOrDefault("conditions", "[]"), text.substring(split + 2).trim(),
							head.getOrDefault("sound", ""), Integer.parseInt(head.getOrDefault("is_index", "0"))};
					for (int k = 0; k < row.length; k++)
						i.setObject(k + 1, row[k]);
					i.executeUpdate();
				}
			}
		}
		byte[] data = Files.readAllBytes(db.toPath());
		db.delete();
		return data;
	}
}
