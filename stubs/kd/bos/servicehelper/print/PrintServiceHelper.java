// Stand-in for the host platform: prints a bill with a print template to PDF, one page that
// lists the template and the bill's header values. Text the standard font can't show becomes '?'.
package kd.bos.servicehelper.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class PrintServiceHelper {

    public static byte[] printToPdf(DynamicObject bill, DynamicObject template) {
        List<String> lines = new ArrayList<>();
        lines.add(template.getString("number") + " " + template.getString("name"));
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                Object value = bill.get(property.getName());
                lines.add(property.getName() + ": " + (value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(font, 11);
                text.setLeading(14);
                text.newLineAtOffset(50, 740);
                for (String line : lines) {
                    text.showText(printable(font, line));
                    text.newLine();
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String printable(PDType1Font font, String line) {
        StringBuilder shown = new StringBuilder();
        for (char c : line.toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                shown.append(c);
            } catch (IOException | IllegalArgumentException e) {
                shown.append('?');
            }
        }
        return shown.toString();
    }
}
