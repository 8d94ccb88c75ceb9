package org.quaterix.tcp.client.apiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.quaterix.reader.PackageReader;

//поля ответа ФР: STX id(1) cmd(2) err(2) поле FS поле FS ... ETX crc(2)
public class PacketParser {
    private List<String> values = new ArrayList<>();

    public PacketParser(String reply) {
        int stxIndex = reply.indexOf(PackageReader.STX);
        int etxIndex = reply.indexOf(PackageReader.ETX, stxIndex + 1);
        int valuesStart = stxIndex + 6;
        if (stxIndex >= 0 && etxIndex >= valuesStart) {
            values.addAll(Arrays.asList(reply.substring(valuesStart, etxIndex).split(String.valueOf((char) PackageReader.FS), -1)));
            // после последнего FS перед ETX поля нет
            if (values.get(values.size() - 1).isEmpty()) {
                values.remove(values.size() - 1);
            }
        }
    }

    public int getCountValue() {
        return values.size();
    }

    public String getStringValue(int i) {
        return values.get(i);
    }
}
