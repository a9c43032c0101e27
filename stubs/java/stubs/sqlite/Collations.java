// Replaces Couchbase Lite's native collators (SQLiteJsonCollator, SQLiteRevCollator): the JSON,
// JSON_RAW, JSON_ASCII and REVID orders its SQLite schema and view queries name.
package stubs.sqlite;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.List;

import org.sqlite.Collation;

class Collations {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private static final List<JsonToken> TOKENS = Arrays.asList(
            JsonToken.END_ARRAY, JsonToken.END_OBJECT, JsonToken.VALUE_NULL, JsonToken.VALUE_FALSE,
            JsonToken.VALUE_TRUE, JsonToken.VALUE_NUMBER_INT, JsonToken.VALUE_NUMBER_FLOAT,
            JsonToken.VALUE_STRING, JsonToken.FIELD_NAME, JsonToken.START_ARRAY, JsonToken.START_OBJECT);

    // Rank of each token above. CouchDB: null < false < true < numbers < strings < arrays < objects.
    // Raw: numbers < false < null < true < objects < arrays < strings. A container's end sorts
    // before anything else, so a shorter array or object comes first.
    private static final int[] COUCHDB_ORDER = {0, 1, 2, 3, 4, 5, 5, 6, 6, 7, 8};
    private static final int[] RAW_ORDER = {0, 1, 4, 3, 5, 2, 2, 8, 8, 7, 6};

    /**
     * Compares two JSON texts value by value. JSON compares strings by Unicode collation,
     * JSON_ASCII and JSON_RAW by code unit; JSON_RAW also uses the raw type order.
     */
    static class Json extends Collation {
        private final int[] order;
        private final Collator collator;

        Json(boolean raw, boolean unicode) {
            order = raw ? RAW_ORDER : COUCHDB_ORDER;
            // This is the default-locale collator, so JSON string order follows the JVM's locale;
            // an index built under one locale can be out of order under another.
            collator = unicode ? Collator.getInstance() : null;
        }

        @Override
        protected int xCompare(String json1, String json2) {
            try (JsonParser parser1 = JSON_FACTORY.createParser(json1);
                 JsonParser parser2 = JSON_FACTORY.createParser(json2)) {
                int depth = 0;
                do {
                    JsonToken token1 = parser1.nextToken();
                    JsonToken token2 = parser2.nextToken();
                    int rank1 = rank(token1);
                    int rank2 = rank(token2);
                    if (rank1 != rank2) {
                        return rank1 < rank2 ? -1 : 1;
                    }
                    int result = 0;
                    if (token1 == JsonToken.START_ARRAY || token1 == JsonToken.START_OBJECT) {
                        depth++;
                    } else if (token1 == JsonToken.END_ARRAY || token1 == JsonToken.END_OBJECT) {
                        depth--;
                    } else if (token1 == JsonToken.VALUE_NUMBER_INT || token1 == JsonToken.VALUE_NUMBER_FLOAT) {
                        double number1 = parser1.getDoubleValue();
                        double number2 = parser2.getDoubleValue();
                        result = number1 < number2 ? -1 : (number1 > number2 ? 1 : 0);
                    } else if (token1 == JsonToken.VALUE_STRING || token1 == JsonToken.FIELD_NAME) {
                        result = collator != null ? collator.compare(parser1.getText(), parser2.getText())
                                : parser1.getText().compareTo(parser2.getText());
                    }
                    if (result != 0) {
                        return result;
                    }
                } while (depth > 0);
                return 0;
            } catch (IOException e) {
                // Not JSON: plain text order keeps the index consistent.
                return json1.compareTo(json2);
            }
        }

        private int rank(JsonToken token) {
            int index = TOKENS.indexOf(token);
            return index < 0 ? -1 : order[index];
        }
    }

    /**
     * Orders revision ids "generation-suffix" by generation number, then by suffix; ids without a
     * valid generation fall back to plain text order.
     */
    static class RevId extends Collation {
        @Override
        protected int xCompare(String revId1, String revId2) {
            int dash1 = revId1.indexOf('-');
            int dash2 = revId2.indexOf('-');
            int generation1 = generation(revId1, dash1);
            int generation2 = generation(revId2, dash2);
            if (generation1 <= 0 || generation2 <= 0) {
                return revId1.compareTo(revId2);
            }
            if (generation1 != generation2) {
                return generation1 < generation2 ? -1 : 1;
            }
            return revId1.substring(dash1 + 1).compareTo(revId2.substring(dash2 + 1));
        }

        private static int generation(String revId, int dash) {
            if (dash < 1) {
                return 0;
            }
            try {
                // A generation too large for an int throws here and gives 0, so such ids fall back
                // to plain text order.
                return Integer.parseInt(revId.substring(0, dash));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
