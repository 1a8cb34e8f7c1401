/*
 * Checks PDFabmk.putBMK, which copies a source PDF and adds bookmarks, document info and an
 * outline-view setting read from a text index file, by reading the written PDF back with
 * PdfReader. Each test builds a source with src, writes index text with idx, runs putBMK, then
 * flattens the bookmark tree with tree into a string and compares it. The tests share PDFabmk's
 * static pbar and cbshow, so a test that sets cbshow depends on the order of its own calls.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs putBMK as main (fg=true) and the しおり追加 button (fg=false) call it, and reads the output back.
class PDFabmkTest {
	/**
	 * JUnit gives each test a fresh directory, so src.pdf and bm.txt are overwritten within a test
	 * but never shared between tests.
	 */
	@TempDir Path dir;

	/**
	 * Only the last page is set to 842 by 595 before its newPage, so a later width check shows
	 * that page sizes are copied; a null title or author leaves that info entry out.
	 */
	String src(int pages, String title, String author) throws Exception {
		File f=dir.resolve("src.pdf").toFile();
		Document d=new Document();
		PdfWriter.getInstance(d,new FileOutputStream(f));
		if(title!=null) d.addTitle(title);
		if(author!=null) d.addAuthor(author);
		d.open();
		for(int i=1;i<=pages;i++){ if(i==pages) d.setPageSize(new Rectangle(842,595)); d.newPage(); d.add(new Paragraph("page "+i)); }
		d.close();
		return f.getPath();
	}
	/**
	 * Each call overwrites bm.txt and returns its path.
	 */
	String idx(String text) throws Exception {
		return Files.writeString(dir.resolve("bm.txt"),text).toString();
	}
	// "title@page[kids]" for each bookmark, comma separated
	static String tree(List<Map<String,Object>> l) {
		StringBuilder sb=new StringBuilder();
		for(Map<String,Object> m:l){
			if(sb.length()>0) sb.append(',');
			// The Page value starts with the page number, followed by view parameters after a
			// space, so only the first token is kept.
			sb.append(m.get("Title")).append('@').append(((String)m.get("Page")).split(" ")[0]);
			// Kids are flattened recursively in brackets, e.g. "Cover@1[Chapter One@2]".
			if(m.containsKey("Kids")) sb.append('[').append(tree((List<Map<String,Object>>)m.get("Kids"))).append(']');
		}
		return sb.toString();
	}
	static boolean usesOutlines(PdfReader r) {
		// A catalog PageMode of UseOutlines makes viewers open with the bookmark panel shown.
		return PdfName.USEOUTLINES.equals(r.getCatalog().get(PdfName.PAGEMODE));
	}
	// whether this process still holds the file open (Linux)
	static boolean held(String f) throws Exception {
		// Links under /proc/self/fd point to resolved paths, so the canonical path is compared;
		// any link that can't be read counts as not held.
		String c=new File(f).getCanonicalPath();
		try(var l=Files.list(Path.of("/proc/self/fd"))){
			return l.anyMatch(p->{ try{ return Files.readSymbolicLink(p).toString().equals(c); }catch(Exception e){ return false; } });
		}
	}

	@Test
	void batchRun() throws Exception {
		String s=src(6,"Src Title","Src Author");
		// Index lines here: t for title, a for author, k for keywords, o to show the outline, then
		// a page number with the heading, whose leading spaces set its level.
		PDFabmk.putBMK(s,idx("t Manual Title\na T. Tester\nk pdf, bookmark\no\n1 Cover\n2  Chapter One\n3   Section 1.1\n4  Chapter Two\n5 Appendix\n"),dir+"/out.pdf",true);
		PdfReader r=new PdfReader(dir+"/out.pdf");
		assertEquals(6,r.getNumberOfPages());
		assertEquals(842,r.getPageSize(6).getWidth());
		assertEquals("Cover@1[Chapter One@2[Section 1.1@3],Chapter Two@4],Appendix@5",tree(SimpleBookmark.getBookmarkList(r)));
		assertEquals("Manual Title",r.getInfo().get("Title"));
		assertEquals("T. Tester",r.getInfo().get("Author"));
		assertEquals("pdf, bookmark",r.getInfo().get("Keywords"));
		assertTrue(usesOutlines(r));
		// When it finishes, the progress bar shows the done message, and its value equals the page
		// count, 6.
		assertEquals("処理完了",PDFabmk.pbar.getString());
		assertEquals(6,PDFabmk.pbar.getValue());
		// without an 'o' line batch mode clears the checkbox and the outline is not shown
		PDFabmk.putBMK(s,idx("1 Cover\n"),dir+"/out.pdf",true);
		assertFalse(PDFabmk.cbshow.isSelected());
		assertFalse(usesOutlines(new PdfReader(dir+"/out.pdf")));
		// a bookmark line with only a page number fails the run, which releases the output
		assertFalse(PDFabmk.putBMK(s,idx("1 Cover\n2\n"),dir+"/bad.pdf",true));
		assertFalse(held(dir+"/bad.pdf"));
	}

	@Test
	void windowRunFollowsCheckbox() throws Exception {
		String s=src(2,null,null);
		PDFabmk.cbshow.setSelected(false);
		PDFabmk.putBMK(s,idx("o\n1 One\n"),dir+"/out.pdf",false);
		assertFalse(usesOutlines(new PdfReader(dir+"/out.pdf")));
		assertFalse(PDFabmk.cbshow.isSelected());
		PDFabmk.cbshow.setSelected(true);
		PDFabmk.putBMK(s,idx("1 One\n2 Two\n"),dir+"/out.pdf",false);
		PdfReader r=new PdfReader(dir+"/out.pdf");
		assertTrue(usesOutlines(r));
		assertEquals("One@1,Two@2",tree(SimpleBookmark.getBookmarkList(r)));
		assertTrue(PDFabmk.cbshow.isSelected());
		// a missing bookmark file stops the run before any output, with a message (a dialog, so headless it throws)
		assertThrows(HeadlessException.class,()->PDFabmk.putBMK(s,dir+"/none.txt",dir+"/none.pdf",false));
		assertFalse(new File(dir+"/none.pdf").exists());
	}

	@Test
	void sourceWithoutInfoAndNoInfoLines() throws Exception {
		PDFabmk.putBMK(src(3,null,null),idx("1 A\n3  B\n"),dir+"/out.pdf",true);
		PdfReader r=new PdfReader(dir+"/out.pdf");
		assertEquals(3,r.getNumberOfPages());
		assertEquals("A@1[B@3]",tree(SimpleBookmark.getBookmarkList(r)));
	}

	@Test
	void readingRules() throws Exception {
		String s=src(12,"Src Title","Src Author");
		// tabs count like spaces, multi-digit pages, blank/other/0 lines skipped, first entry per page,
		// a level-n heading goes under the latest level n-1 one, a heading may be empty
		PDFabmk.putBMK(s,idx("a Me\n\nx skipped\n0 zero\n1\tOne\n1\tOne again\n2\t\tSub\n4\t\t\n10\t\tTen\n11\t\t\tEleven\n12 Twelve\n"),dir+"/out",true);
		PdfReader r=new PdfReader(dir+"/out.pdf");
		assertEquals(12,r.getNumberOfPages());
		assertEquals("One@1[Sub@2,@4,Ten@10[Eleven@11]],Twelve@12",tree(SimpleBookmark.getBookmarkList(r)));
		assertEquals("Src Title",r.getInfo().get("Title"));
		assertEquals("Me",r.getInfo().get("Author"));
		// an upper-case .PDF is kept as it is
		PDFabmk.putBMK(s,idx("1 One\n"),dir+"/UP.PDF",true);
		assertEquals(12,new PdfReader(dir+"/UP.PDF").getNumberOfPages());
		assertFalse(new File(dir+"/UP.PDF.pdf").exists());
	}
}
