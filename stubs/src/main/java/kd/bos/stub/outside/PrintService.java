// Stand-in for the platform's print service renderer: prints a bill with a print template as a small PDF.
package kd.bos.stub.outside;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.OutsideSystem;

/**
 * State: {@code {"templates": {"<template number>": ["billno", "applier.name", ...]}}}: the fields
 * each template prints. {@code createPdf} renders the stored bill's fields as a one-page PDF; an
 * unknown template or bill renders nothing (empty bytes). Each rendering is logged.
 */
public class PrintService implements OutsideSystem {

    private JSONObject templates = new JSONObject(true);
    private final JSONArray rendered = new JSONArray();

    @Override
    public void load(JSONObject state) {
        if (state.getJSONObject("templates") != null) {
            templates = state.getJSONObject("templates");
        }
        DispatchServiceHelper.register("bos", "PrintService", this);
    }

    @Override
    public Object state() {
        JSONObject state = new JSONObject(true);
        state.put("templates", templates);
        state.put("rendered", rendered);
        return state;
    }

    public byte[] createPdf(String pageId, String formId, String templateId, Object pkId) {
        JSONArray fields = templates.getJSONArray(templateId);
        DynamicObject bill = fields == null ? null : BusinessDataServiceHelper.loadSingle(pkId, formId);
        if (bill == null) {
            return new byte[0];
        }
        List<String> lines = new ArrayList<>();
        lines.add(formId + " / " + templateId);
        for (int i = 0; i < fields.size(); i++) {
            Object value = bill.get(fields.getString(i));
            lines.add(fields.getString(i) + ": " + (value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        byte[] pdf = pdf(lines);
        JSONObject entry = new JSONObject(true);
        entry.put("template", templateId);
        entry.put("entity", formId);
        entry.put("pk", pkId);
        entry.put("bytes", pdf.length);
        rendered.add(entry);
        return pdf;
    }

    /** A one-page PDF showing the lines in Helvetica (characters outside ASCII print as '?'). */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL");
        for (String line : lines) {
            String ascii = line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append(" (").append(ascii).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
