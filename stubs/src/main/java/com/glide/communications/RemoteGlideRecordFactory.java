// Stand-in for the remote instance's table access: the instance is a local folder (the URL), with one
// subfolder per table and one Java properties file <sys_id>.properties per record.
package com.glide.communications;

import com.glide.util.IGlideRecord;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class RemoteGlideRecordFactory implements IGlideRecordFactory {
    private final File fFolder;

    public RemoteGlideRecordFactory(String url, String userName, String password) {
        fFolder = new File(url);
    }

    @Override
    public IGlideRecord newGlideRecord(String table) {
        return new FolderRecord(new File(fFolder, table));
    }

    private static class FolderRecord implements IGlideRecord {
        private final File fTable;
        private final Map<String, String> fConditions = new LinkedHashMap<>();
        private List<Properties> fRows = new ArrayList<>();
        private int fRow = -1;
        private Properties fCurrent = new Properties();

        FolderRecord(File table) {
            fTable = table;
        }

        @Override
        public void initialize() {
            fCurrent = new Properties();
        }

        @Override
        public void setValue(String field, Object value) {
            fCurrent.setProperty(field, String.valueOf(value));
        }

        @Override
        public String insert() {
            String sysId = UUID.randomUUID().toString().replace("-", "");
            fCurrent.setProperty("sys_id", sysId);
            fTable.mkdirs();
            try (Writer out = Files.newBufferedWriter(new File(fTable, sysId + ".properties").toPath(),
                    StandardCharsets.UTF_8)) {
                fCurrent.store(out, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return sysId;
        }

        @Override
        public void addQuery(String field, Object value) {
            fConditions.put(field, String.valueOf(value));
        }

        @Override
        public void query() {
            fRows = new ArrayList<>();
            fRow = -1;
            File[] files = fTable.listFiles((dir, name) -> name.endsWith(".properties"));
            if (files == null) {
                return;
            }
            Arrays.sort(files);
            for (File file : files) {
                Properties row = new Properties();
                try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    row.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (fConditions.entrySet().stream().allMatch(c -> c.getValue().equals(row.getProperty(c.getKey())))) {
                    fRows.add(row);
                }
            }
        }

        @Override
        public boolean next() {
            if (fRow + 1 >= fRows.size()) {
                return false;
            }
            fCurrent = fRows.get(++fRow);
            return true;
        }

        @Override
        public String getValue(String field) {
            return fCurrent.getProperty(field);
        }
    }
}
