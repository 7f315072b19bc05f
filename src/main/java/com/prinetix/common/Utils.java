/*
 * Static helpers shared across the program: deleting and re-permissioning files, hashing and hex
 * conversion, classifying peer identifiers, probing processes and ports, formatting sizes, times
 * and log lines, reading and writing property files, and acquiring the public IP address. The only
 * static field is a constant "0" string, so the methods share no mutable state of their own, and
 * getProperty locks on the class so reads through it run one at a time. Many methods catch I/O
 * failures, log them through ExceptionCause.log and return an empty string, zero, false, null or
 * an empty array, so callers must test those results rather than catch exceptions. immediatelyExit
 * always ends the JVM with status 1, and getPublicIP does so when its retry window runs out.
 */
package com.prinetix.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.prinetix.common.http.Http;
import com.prinetix.common.http.HttpStatus;
import com.prinetix.common.http.Util;
import com.prinetix.common.unix.NsLookup;
import com.prinetix.common.unix.PGrep;
import com.prinetix.common.unix.Sudo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;
import org.tinylog.Logger;

public final class Utils {

    /**
     * The single-character string "0"; isUltraPeer counts how often it occurs in the sixth
     * identifier segment.
     */
    private static final String ZERO = String.valueOf(0);

    /**
     * Throwing with the class name as the message stops instantiation even through reflection, so
     * every member is used statically.
     */
    private Utils() {

        throw new IllegalStateException(getClass().getName());
    }

    /**
     * The argument is used as a raw regex fragment anchored at the end, not as a shell glob:
     * ".log" becomes ".*.log$", whose unescaped dot also matches names ending in "xlog", while
     * "\\.log" matches only a literal dot.
     */
    public static void deleteFilesByFileExtension(String dirPath, String glob) {

        deleteFilesMatchingRegex(Paths.get(dirPath), ".*" + glob + "$");
    }

    /**
     * The regex is matched against the whole path string, directory prefix included, with
     * String.matches, so it must cover the full text (a leading ".*" does this). Only direct
     * children are examined.
     */
    public static void deleteFilesMatchingRegex(Path dirPath, String regex) {

        try {
            // Files.list holds an open directory handle until the stream is closed, hence the
            // inner try-with-resources.
            try (Stream<Path> files = Files.list(dirPath)) {
                files
                        .filter(file -> file.toString().matches(regex))
                        .forEach(file -> {
                            // A failed delete, for example a non-empty subdirectory, is logged by
                            // path and the remaining entries are still processed.
                            try {
                                Files.delete(file);

                            } catch (IOException deleteError) {

                                Logger.error("Error deleting: " + file);
                            }
                        });
            }

        } catch (IOException e) {

            // Only a failure to open the directory listing ends up here; the caller gets no signal
            // besides the log.
            ExceptionCause.log(e);
        }
    }

    /**
     * Integer division truncates toward zero: 1,572,864 bytes (1.5 MiB) gives 1, and anything
     * below 1,048,576 bytes gives 0.
     */
    public static int getFilesizeInMegaBytes(long fileSizeInBytes) {
        return (int) (fileSizeInBytes / (1024 * 1024));
    }

    /**
     * A fresh 32-character password from getPassword is passed to Cipher.encryptText with hex
     * encoding; the shape of the returned text is set by Cipher.
     */
    public static String getGenEncryptedKey() {
        return Cipher.encryptText(getPassword(32), EncodeType.HEX);
    }

    private static String getPasswordAlphabet() {
        return new String(Constants.SALTY);
    }

    /**
     * Each character is drawn independently and uniformly from the Constants.SALTY alphabet, so
     * repeats are allowed. A size of 0 yields "", a negative size throws from the StringBuilder
     * constructor, and an empty alphabet makes nextInt(0) throw IllegalArgumentException.
     */
    public static String getPassword(int size) {

        String alphabet = getPasswordAlphabet();
        int alphabetLength = alphabet.length();

        // A new SecureRandom is built on every call; nothing is cached between calls.
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(size);

        for (int i = 0; i < size; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabetLength)));
        }
        return sb.toString();
    }

    /**
     * Membership is tested with each allowed element's equals, so a null element in allowedOptions
     * throws NullPointerException, while a null option simply fails to match and raises
     * InvalidOptionException. On success the same option object is returned.
     */
    public static <T> T validateOption(T option, T[] allowedOptions) throws InvalidOptionException {

        if (Arrays.stream(allowedOptions).noneMatch(o -> o.equals(option))) {
            throw new InvalidOptionException("Invalid option: " + option);
        }
        return option;
    }

    /**
     * Logs the full exception, shows only its message on the terminal with the flag argument true,
     * then exits with status 1; code after this call never runs.
     */
    public static void immediatelyExit(Exception e) {

        ExceptionCause.log(e);
        Terminal.inst.printMessage(e.getMessage(), true);
        System.exit(1);
    }

    /**
     * Same exit sequence for a plain message, logged at error level instead of through
     * ExceptionCause.
     */
    public static void immediatelyExit(String errorMessage) {

        Logger.error(errorMessage);
        Terminal.inst.printMessage(errorMessage, true);
        System.exit(1);
    }

    /**
     * Strings count as null when null or empty only: isNull("") is true but isNull(" ") is false.
     * Other objects count only when actually null, so isNull(0) is false.
     */
    public static boolean isNull(Object object) {

        if (object instanceof String) {
            return StringUtils.isEmpty((String) object);

        } else {
            return object == null;
        }
    }

    /**
     * Keys and values go through String.valueOf, so an Integer key 1 becomes "1" and a null value
     * becomes "null". If two distinct keys turn into the same text, the merge function keeps the
     * later entry. The result is a mutable HashMap with no ordering.
     */
    public static Map<String, String> convertToMap(Properties properties) {

        return properties.entrySet().stream()
                .collect(
                        Collectors.toMap(
                                e -> String.valueOf(e.getKey()),
                                e -> String.valueOf(e.getValue()),
                                (prev, next) -> next, HashMap::new
                        ));
    }

    /**
     * 32 random bytes hashed with SHA-256 give 64 lowercase hex characters; the hash adds no
     * randomness beyond the 256 input bits.
     */
    public static String getRandomSha256Hash() {

        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[32];
        random.nextBytes(randomBytes);
        return DigestUtils.sha256Hex(randomBytes);
    }

    /**
     * Same 32 random input bytes, but SHA-512 output, so the result is 128 hex characters.
     */
    public static String getRandomSha512Hash() {

        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[32];
        random.nextBytes(randomBytes);
        return DigestUtils.sha512Hex(randomBytes);
    }

    /**
     * Returns the JVM's os.arch value, such as "amd64", which describes the running JVM build.
     */
    public static String getArch() {
        return ManagementFactory.
                getOperatingSystemMXBean().
                getArch();
    }

    /**
     * Logs the architecture with a 41-character label column, then leaves the support decision to
     * CpuArchType.
     */
    public static boolean supportedCPUArchitectures() {

        String archName = Utils.getArch();
        Logger.info(Utils.logFormatter("41", "CPU Architecture", archName));

        return CpuArchType.isCpuArchSupported(archName);
    }

    /**
     * An IPv4 address string is never a super peer. Any other input must have at least six
     * dash-separated segments whose sixth is a decimal long, otherwise
     * ArrayIndexOutOfBoundsException or NumberFormatException is thrown. Any positive value
     * counts: a sixth segment "0000000000000" parses to 0 and gives false.
     */
    public static boolean isSuperPeer(String uuid) {

        if (isIPV4(uuid)) {
            return false;
        }

        String[] segments = uuid.split("-");
        long epoch = Long.parseLong(segments[5]);

        return epoch > 0;
    }

    /**
     * Counts '0' characters anywhere in the sixth dash-separated segment and requires exactly 13;
     * fewer than six segments throws ArrayIndexOutOfBoundsException. A sixth segment of thirteen
     * zeros makes this true while isSuperPeer returns false for the same identifier.
     */
    public static boolean isUltraPeer(String uuid) {

        final int ULTRA_PEER_DESIGNATION = 13;

        String[] segments = uuid.split("-");
        int count = StringUtils.countMatches(segments[5], ZERO);

        return count == ULTRA_PEER_DESIGNATION;
    }

    public static boolean isIPV4(String ip) {

        final Pattern IPV4_PATTERN = Pattern.compile(
                "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

        return IPV4_PATTERN.matcher(ip).matches();
    }

    /**
     * Both sides are lowercased with the default locale before the substring test; a null argument
     * throws NullPointerException.
     */
    public static boolean ignoreCaseContains(String string, String subString) {

        return string.toLowerCase().contains(subString.toLowerCase());
    }

    /**
     * The SystemUtils value is tried first and the InetAddress lookup runs only when it is blank.
     * If that lookup throws, the failure is logged and the blank or null first value is returned.
     */
    public static String getHostname() {

        String hostName = SystemUtils.getHostName();

        if (StringUtils.isBlank(hostName)) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();

            } catch (Exception e) {
                ExceptionCause.log(e);
            }
        }
        return hostName;
    }

    /**
     * Blank or null input returns false without calling the validator.
     */
    public static boolean isEmailAddress(String emailAddress) {

        boolean email = false;
        if (StringUtils.isNotBlank(emailAddress)) {
            email = EmailValidator.getInstance().isValid(emailAddress);
        }
        return email;
    }

    /**
     * Entries are sorted by natural key order and gathered into a LinkedHashMap, which keeps that
     * order. The merge function only satisfies toMap's signature, since a source map has no
     * duplicate keys. A null key or null value throws NullPointerException.
     */
    public static Map<String, String> sortByKey(Map<String, String> map) {

        return map.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    }

    /**
     * Null input yields an empty array; otherwise the first two elements of the "coordinates" JSON
     * array are stringified in array order, e.g. [12.5, 41.9] gives {"12.5", "41.9"}. A missing
     * key throws NullPointerException and fewer than two elements throw IndexOutOfBoundsException.
     */
    public static String[] getGeoCoordinates(JSONObject jsonObject) {

        String[] coordinateArray = new String[0];

        if (jsonObject != null) {

            coordinateArray = new String[2];
            String KEY_COORDINATES = "coordinates";

            JSONArray jsonArray = (JSONArray) jsonObject.get(KEY_COORDINATES);
            coordinateArray[0] = String.valueOf(jsonArray.get(0));
            coordinateArray[1] = String.valueOf(jsonArray.get(1));

            return coordinateArray;
        }

        return coordinateArray;
    }

    public static String getEpochMsec() {
        return String.valueOf(Instant.now().toEpochMilli());
    }

    /**
     * Starts a separate "java" process, found through the PATH, that runs the given jar with
     * --add-opens flags for java.sql and several java.base packages and the system property
     * VFY_SPAWN set to true. Those flags are accepted only by launchers of Java 9 and later.
     */
    public static void forNewerJVM(String[] args, String jarFilePathname) {

        List<String> buildCommand = new ArrayList<>();

        buildCommand.add("java");
        buildCommand.add("--add-opens=java.sql/java.sql=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.sql/java.sql=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.base/java.net=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.base/java.time=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.base/java.math=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.base/java.util=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.base/java.text=ALL-UNNAMED");
        buildCommand.add("--add-opens=java.base/java.util.concurrent=ALL-UNNAMED");
        buildCommand.add("-DVFY_SPAWN=true");
        buildCommand.add("-jar");
        buildCommand.add(jarFilePathname);

        // Arguments are added after the jar path, so they reach the child program's main method
        // rather than the JVM.
        if (ArrayUtils.isNotEmpty(args)) {
            buildCommand.addAll(Arrays.asList(args));
        }

        // The call does not wait for the child; the current process carries on right away.
        Spawn.commandNoWait(buildCommand);
    }

    /**
     * True when the text contains any one character from Constants.FILE_SYSTEM_FORBIDDEN.
     */
    public static boolean isForbiddenCharInName(String text) {
        return isContainCharInString(text, Constants.FILE_SYSTEM_FORBIDDEN);
    }

    /**
     * Splitting on the empty regex turns the characters into one-character strings, e.g. {'<',
     * '>'} gives ["<", ">"]. An empty array splits into [""], and every text contains "", so an
     * empty char array makes any text match.
     */
    public static boolean isContainCharInString(String text, char[] charArray) {

        return Arrays.stream(new String(charArray)
                .split("")).anyMatch(text::contains);
    }

    /**
     * Reads MinReq.java() as [major, minor, ...]; null or empty input returns false.
     */
    public static boolean isJavaNewerThan8() {

        final double JAVA_MIN_VERSION = 1.8;
        int[] javaVersion = MinReq.java();

        if (ArrayUtils.isNotEmpty(javaVersion)) {

            int majorVersion = javaVersion[0];
            if (javaVersion.length == 1) {
                // With only a major number, the threshold is floor(1.8) = 1, so any major version
                // of 1 or more passes.
                return javaVersion[0] >= (int) Math.floor(JAVA_MIN_VERSION);
            }
            int minorVersion = javaVersion[1];
            // Major and minor are joined into a decimal: [1, 8] gives 1.8, which is not greater
            // than 1.8, so false; [11, 0] gives 11.0, so true.
            double majorMinor = Double.parseDouble(majorVersion + "." + minorVersion);
            return majorMinor > JAVA_MIN_VERSION;
        }

        return false;
    }

    public static String getIPv4FromString(String stringWithIPaddress) {

        final String IPADDRESS_PATTERN =
                "(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}" +
                        "(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)";

        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(stringWithIPaddress);

        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Clamps to the string length: ("abcdef", 3) gives "abc" and ("ab", 5) gives "ab". A negative
     * charLength throws StringIndexOutOfBoundsException.
     */
    public static String returnFirstNChars(String outputString, int charLength) {

        return outputString.substring(0, Math.min(outputString.length(), charLength));
    }

    /**
     * Collects each run of text that sits between two quote characters on one line, since '.'
     * excludes line breaks. With no matches the result is "".
     */
    public static String stuffBetweenDoubleQuotes(String output) {

        final List<String> list = new ArrayList<>();
        // The lookarounds do not consume the quotes, so the quote closing one match also opens the
        // next: for a "x" b "y" the matches are "x", " b " and "y", which are joined as "x  b  y".
        final Pattern regex = Pattern.compile("(?<=\")(.*?)(?=\")", Pattern.MULTILINE);
        final Matcher m = regex.matcher(output);

        while (m.find()) {
            list.add(m.group());
        }

        // Several matches are joined with single spaces; exactly one is returned as it is.
        if (CollectionUtils.isNotEmpty(list) && list.size() > 1) {
            return String.join(" ", list);

        } else {

            if (CollectionUtils.isNotEmpty(list) && list.size() == 1) {
                return list.get(0);
            }
        }

        return "";
    }

    /**
     * Drops the last n characters: ("file.txt", 4) gives "file". An n larger than the length or
     * negative throws StringIndexOutOfBoundsException.
     */
    public static String removeLastChars(String s, int lastNChars) {

        return s.substring(0, s.length() - lastNChars);
    }

    /**
     * Each named system property is removed in turn; a null name throws NullPointerException.
     */
    public static void clearProperties(String... properties) {

        for (String property : properties) {
            System.clearProperty(property);
        }
    }

    /**
     * The buffer is allocated outside the Java heap and switched to the host's byte order, so
     * multi-byte reads and writes use native endianness instead of the big-endian default. Its
     * memory is freed only when the buffer object is garbage collected.
     */
    public static ByteBuffer getFastByteBuffer(int bufferSize) {
        return ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
    }

    /**
     * Integer, Long, Double and Short are compared in their own type, so a Long is never narrowed.
     * Every other Number, such as Float, Byte or BigDecimal, is tested through floatValue, so new
     * BigDecimal("0.00") counts as zero. Double -0.0 also equals 0.
     */
    public static boolean isNullOrZero(Number number) {

        return
                number == null ||
                        (
                                number instanceof Integer ? number.intValue() == 0 :
                                        number instanceof Long ? number.longValue() == 0L :
                                                number instanceof Double ? number.doubleValue() == 0d :
                                                        number instanceof Short ? number.shortValue() == 0 :
                                                                number.floatValue() == 0f);
    }

    /**
     * Same type dispatch with <= 0 instead of == 0. A Double NaN gives false, because every
     * comparison with NaN is false.
     */
    public static boolean isNullNegOrZero(Number number) {

        return
                number == null ||
                        (
                                number instanceof Integer ? number.intValue() <= 0 :
                                        number instanceof Long ? number.longValue() <= 0L :
                                                number instanceof Double ? number.doubleValue() <= 0d :
                                                        number instanceof Short ? number.shortValue() <= 0 :
                                                                number.floatValue() <= 0f);
    }

    /**
     * Looks up the name as given, then its lowercase form. A property set with no value, as
     * "-Dname" does with an empty string, counts as set, as does any non-blank value. A blank or
     * null name returns false without a lookup.
     */
    public static boolean isPropertySet(String propertyName) {

        if (StringUtils.isNotBlank(propertyName)) {

            String isExist = System.getProperty(propertyName);

            if (isExist != null) {

                if (StringUtils.isBlank(isExist.toUpperCase())) {
                    return true;

                } else {

                    if (StringUtils.isNotBlank(isExist)) {
                        return true;
                    }
                }
            }

            // Second lookup with the lowercased name, so "-Dfoo" also satisfies a query for "FOO".
            isExist = System.getProperty(propertyName.toLowerCase());
            if (isExist != null) {

                if (StringUtils.isNotBlank(isExist)) {
                    return true;

                } else {
                    return isExist.isEmpty();
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns "" for a valid pattern and the PatternSyntaxException description otherwise, so
     * callers test for an empty result rather than a boolean. A null regex throws
     * NullPointerException, which is not caught here.
     */
    public static String isRegexValid(String regex) {

        try {
            Pattern.compile(regex);
            return "";

        } catch (PatternSyntaxException exception) {
            Logger.debug(exception.getDescription());
            return exception.getDescription();
        }
    }

    /**
     * The character array spells the key "coordinates". The value under the map key must be a
     * JSONObject whose array holds at least two elements; the output is "first,second" with no
     * space. A missing entry throws NullPointerException and a wrong type throws
     * ClassCastException.
     */
    public static String getGeoAsString(HashMap<String, Object> hmap, String key) {

        char[] COORDINATES = {'c', 'o', 'o', 'r', 'd', 'i', 'n', 'a', 't', 'e', 's'};

        JSONObject jsonObject = (JSONObject) getHmapValue(hmap, key);
        JSONArray jsonArray = (JSONArray) jsonObject.get(String.valueOf(COORDINATES));

        return jsonArray.get(0) + "," + jsonArray.get(1);
    }

    /**
     * Removes one leading ESC [ ?7l control sequence, the terminal code that turns off automatic
     * margins: first the five-character form that starts with ESC, then a four-character form
     * without ESC. Blank or null input returns "".
     */
    public static String removeAutoMarginChars(String stdout) {

        if (StringUtils.isNotBlank(stdout)) {
            if (stdout.startsWith("\u001B[?7l")) {
                stdout = stdout.substring(5);
            }
            if (stdout.startsWith("[?7l")) {
                stdout = stdout.substring(4);
            }
            return stdout;
        }
        return "";
    }

    /**
     * Units step by 1024; negative sizes throw, and size 1 returns "1 byte" in the singular.
     */
    public static String readableFileSize(long size) {
        String[] units = new String[]{"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

        if (size < 0)
            throw new IllegalArgumentException("Size cannot be negative");
        if (size == 1)
            return "1 byte";
        // Only 0 reaches this branch, giving "0 byte", which also keeps log10(0) out of the unit
        // calculation below.
        if (size <= 1)
            return size + " byte";

        // The unit index is floor(log1024(size)): 1536 gives 1.058, so index 1, and 1536 / 1024
        // prints as "1.5 KB". The format adds thousands separators and up to two decimals, and
        // Long.MAX_VALUE reaches index 6, "EB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size /
                Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Returns 0 for an empty map; a null key throws NullPointerException.
     */
    public static int getLongestKeySize(Map<String, String> map) {

        int longestKey = 0;

        for (Map.Entry<String, String> kvpair : map.entrySet()) {

            int currentKeyLength = kvpair.getKey().length();

            if (currentKeyLength > longestKey) {
                longestKey = currentKeyLength;
            }
        }
        return longestKey;
    }

    /**
     * Each line feed and tab is replaced on its own, but carriage returns are kept: "a\r\nb" with
     * " " gives "a\r b". The substitute is a regex replacement string, so "$" and "\\" in it have
     * special meaning.
     */
    public static String trimNewlines(String value, String substitute) {

        return value.replaceAll("[\\n\t]", substitute);
    }

    /**
     * Returns the elements of target that are absent from source. removeAll drops every
     * occurrence, and unmatched duplicates stay: source [a, b], target [b, c, c] gives [c, c].
     */
    public static List<String> missingFromSource(List<String> sourceList, List<String> targetList) {

        List<String> differences = new ArrayList<>(targetList);
        differences.removeAll(sourceList);
        return differences;
    }

    /**
     * Mirror of missingFromSource: source [a, b] and target [b, c] give [a]. Neither input list is
     * modified.
     */
    public static List<String> missingFromTarget(List<String> sourceList, List<String> targetList) {

        List<String> differences = new ArrayList<>(sourceList);
        differences.removeAll(targetList);
        return differences;
    }

    /**
     * Renders the instant at the given offset as year.MM.dd.HH.mm.ss with zero-padded fields and
     * an unpadded year: epoch 0 at ZoneOffset.UTC gives "1970.01.01.00.00.00".
     */
    public static String getTimeStampAsVersion(long epochTime, ZoneOffset zoneOffset) {

        final String DD = ".";
        LocalDate localDate = Instant.ofEpochMilli(epochTime).atZone(zoneOffset).toLocalDate();
        String year = String.valueOf(localDate.getYear());
        String month = String.valueOf(localDate.getMonthValue());
        String day = String.valueOf(localDate.getDayOfMonth());

        LocalDateTime localDateTime = Instant.ofEpochMilli(epochTime).atZone(zoneOffset).toLocalDateTime();
        String hour = String.valueOf(localDateTime.getHour());
        String minute = String.valueOf(localDateTime.getMinute());
        String second = String.valueOf(localDateTime.getSecond());

        return year + DD +
                padTime(month) + DD +
                padTime(day) + DD +
                padTime(hour) + DD +
                padTime(minute) + DD +
                padTime(second);
    }

    /**
     * Left-pads to two characters with '0': "7" becomes "07"; values of two or more characters are
     * unchanged.
     */
    static String padTime(String timeValue) {
        return StringUtils.leftPad(timeValue, 2, String.valueOf(0));
    }

    /**
     * Copies only when both files already exist, both SHA-512 checksums are non-blank and they
     * differ. True means the target was replaced; identical content, a missing file or a failed
     * checksum all return false, so false alone does not say which case occurred.
     */
    public static boolean forceCopy(String sourceFilepathname, String targetFilepathname) {

        Path target = Paths.get(targetFilepathname);
        Path source = Paths.get(sourceFilepathname);

        if (Files.exists(source) && Files.exists(target)) {

            String sourceFileHash = FileHash.SHA512.checksum(source.toFile().getAbsoluteFile());
            String targetFileHash = FileHash.SHA512.checksum(target.toFile().getAbsoluteFile());

            if (StringUtils.isNotBlank(sourceFileHash) &&
                    StringUtils.isNotBlank(targetFileHash)) {

                if (!sourceFileHash.equals(targetFileHash)) {
                    try {
                        // The target is deleted before the copy; if the copy then throws, the
                        // target is left absent and false is returned.
                        Files.delete(target);
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);

                        return true;

                    } catch (IOException e) {
                        ExceptionCause.log(e);
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sets the modification time of an existing path to now, or creates an empty file. A missing
     * parent directory makes createFile throw, and that failure is only logged. A null path is
     * ignored.
     */
    public static void touch(Path path) {

        if (path != null) {

            try {

                if (Files.exists(path)) {
                    Files.setLastModifiedTime(path, FileTime.from(Instant.now()));
                } else {
                    Files.createFile(path);
                }

            } catch (IOException e) {
                ExceptionCause.log(e);
            }
        }
    }

    /**
     * Builds a new mutable list on each call, with six fixed names in a fixed order, so callers
     * may change their copy.
     */
    public static List<String> getServiceNames() {

        List<String> serviceList = new ArrayList<>();
        serviceList.add("security");
        serviceList.add("external");
        serviceList.add("ui-realtime-svc");
        serviceList.add("ui-server-svc");
        serviceList.add("vfy-peer-svc");
        serviceList.add("vfy-discovery-svc");

        return serviceList;
    }

    /**
     * Returns the last path element: "/a/b/c.txt" gives "c.txt". A root path has no file name, so
     * getFileName returns null and toString throws NullPointerException.
     */
    public static String getFilenameOnly(String pathname) {

        return Paths.get(pathname).getFileName().toString();
    }

    /**
     * Removes the final dot and the non-dot characters after it: "a.tar.gz" gives "a.tar", "name."
     * is unchanged, and ".bashrc" becomes "".
     */
    public static String getFilenameNoExtension(String filenameWithExtension) {
        return filenameWithExtension.replaceFirst("[.][^.]+$", "");
    }

    /**
     * Identifiers that fail UUIDGenerator's check give "". Otherwise the whole sixth segment
     * decides: exactly thirteen zeros maps to the ultra constant and anything else to the super
     * constant. isUltraPeer instead counts zeros anywhere in that segment.
     */
    public static String getPeerType(String peerUuid) {

        if (!UUIDGenerator.validateType4UUIDPlus(peerUuid)) {
            return "";
        }

        String value = peerUuid.split("-")[5];
        if (value.equals("0000000000000")) {
            return com.prinetix.common.rdb.Constants.getPeerUltra();
        }
        return com.prinetix.common.rdb.Constants.getPeerSuper();
    }

    /**
     * True when getPeerType returns a non-blank constant, that is, when the identifier passes
     * UUIDGenerator's check and the chosen constant is non-blank.
     */
    public static boolean isValidPeerType(String peerUuid) {

        String peerType = getPeerType(peerUuid);
        return StringUtils.isNotBlank(peerType);
    }

    /**
     * Reads the file named by Constants.IMAGE_CACHE_ROOT_ENV and compares its trimmed content with
     * "Windows", case-sensitively; blank content gives false. The JVM's own OS properties are not
     * consulted.
     */
    public static boolean isWindows() {

        String isWindows = FileNIO.readStringFromFile(Constants.IMAGE_CACHE_ROOT_ENV).trim();
        if (StringUtils.isNotBlank(isWindows)) {
            return isWindows.equals("Windows");

        } else {
            return false;
        }
    }

    /**
     * Milliseconds since the last modification. A missing or unreadable file returns 0, the same
     * as a file modified this instant, and a modification time in the future gives a negative
     * result.
     */
    public static long getLastModifiedToNow(Path filenamePath) {

        if (Files.exists(filenamePath)) {

            try {
                BasicFileAttributes attr = Files.readAttributes(filenamePath, BasicFileAttributes.class);
                long lastModified = attr.lastModifiedTime().toMillis();
                long nowTime = Instant.now().toEpochMilli();

                return nowTime - lastModified;

            } catch (IOException e) {
                ExceptionCause.log(e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * True when getProcessIDs returns one or more IDs for the regex-named argument.
     */
    public static boolean isBackgroundServiceRunning(String serviceStringRegex) {

        return CollectionUtils.isNotEmpty(getProcessIDs(serviceStringRegex));
    }

    /**
     * Takes the text before '@' in the runtime MXBean name, which on common JVMs has the form
     * "pid@host".
     */
    public static String getCurrentProcessId() {

        String currentProcessID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

        if (StringUtils.isNotBlank(currentProcessID)) {
            return currentProcessID;
        }
        return "";
    }

    /**
     * On Windows, lists java.exe processes with wmic and filters their rows; on Unix, asks PGrep.
     * Both return IDs as strings.
     */
    public static List<String> getProcessIDs(String commandLineArgs) {

        List<String> pids = new ArrayList<>();
        String currentProcessID = getCurrentProcessId();

        if (SystemUtils.IS_OS_WINDOWS) {

            // A normalized row must start with "java", which is the start of the command line, and
            // end with "java.exe", spaces and the numeric process ID, captured as group 1.
            Pattern processIdDigitsPattern = Pattern.compile("^java.*java.exe +(\\d+)$");
            final String WINDOWS_WMIC_CMD = "wmic process where \"Name='java.exe'\" get name, processid, commandline";

            TShell shell = new TShell().setCommand(WINDOWS_WMIC_CMD).exec();
            int exitCode = shell.getExitCode();

            if (exitCode == 0) {

                String stdout = shell.getStdOut();
                if (StringUtils.isNotBlank(stdout)) {

                    // Rows are split on CRLF and the first row, the column header, is dropped.
                    String[] processList = stdout.split("\\r\\n");
                    processList = Arrays.copyOfRange(processList, 1, processList.length);

                    for (String processRow : processList) {

                        String row = processRow
                                .replaceAll("\\r|\\n", "")
                                .replaceAll("\\s+", " ")
                                .trim();

                        // Rows must contain the argument text and are skipped when they include
                        // "-agentlib"; the current process's own ID is excluded as well.
                        if (row.contains(commandLineArgs) && !row.contains("-agentlib")) {

                            Matcher matcher = processIdDigitsPattern.matcher(row);

                            if (matcher.find()) {

                                String pid = matcher.group(1);

                                if (
                                        StringUtils.isNotBlank(pid) &&
                                                !pid.equals(currentProcessID)
                                ) {

                                    pids.add(pid);
                                }
                            }
                        }
                    }

                    // Returns as soon as Windows output has been parsed, even when nothing
                    // matched. A non-zero exit or blank output falls through and yields an empty
                    // list, since the Unix branch does not apply there.
                    return pids;
                }
            }
        }

        // On Unix every ID that PGrep reports is returned; this branch does not filter out the
        // current process.
        if (SystemUtils.IS_OS_UNIX) {

            PGrep pGrep = new PGrep()
                    .setCommandArgs(commandLineArgs)
                    .execute();

            int[] processIDs = pGrep.getProcIds();

            if (ArrayUtils.isNotEmpty(processIDs)) {

                for (int processID : processIDs) {
                    pids.add(String.valueOf(processID));
                }
            }
        }

        return pids;
    }

    /**
     * Reverses the normalized image file name: it keeps the text before the last "##", dropping
     * the tag, and turns "###" back into "/". "repo###app##1.2.tar.gz" gives "repo/app"; without
     * "##" the whole name is used.
     */
    public static String getDockerBaseName(String filepathname) {

        return StringUtils.substringBeforeLast(filepathname, "##").replace("###", "/");
    }

    /**
     * Two lowercase hex digits per byte; any exception, such as one from null input, is logged and
     * "" is returned.
     */
    public static String hexEecode(byte[] bytes) {

        try {
            return new String(Hex.encodeHex(bytes));

        } catch (Exception e) {

            ExceptionCause.log(e);
            return "";
        }
    }

    /**
     * Odd-length or non-hex input is logged and yields an empty array rather than an exception.
     */
    public static byte[] hexDecode(String str) {

        try {
            return Hex.decodeHex(str.toCharArray());

        } catch (Exception e) {

            ExceptionCause.log(e);
            return new byte[0];
        }
    }

    /**
     * Extracts the tag between the last "##" and the compression suffix, with ".tar" removed;
     * suffixes are tried in the order .tpxz, .lrz, .gz.
     */
    public static String getDockerImageTagName(String filename) {

        // Math.max turns the -1 of a missing "##" into 0, so the whole name is used.
        String lastTag = filename.substring(Math.max(0, filename.lastIndexOf("##")));

        if (filename.contains(".tpxz")) {

            String tagName = StringUtils.defaultString(StringUtils.substringBetween(lastTag, "##", ".tpxz"));
            tagName = tagName.replace(".tar", "");

            if (StringUtils.isNotBlank(tagName)) {
                return tagName;
            }
        }

        if (filename.contains(".lrz")) {

            String tagName = StringUtils.defaultString(StringUtils.substringBetween(lastTag, "##", ".lrz"));
            tagName = tagName.replace(".tar", "");

            if (StringUtils.isNotBlank(tagName)) {
                return tagName;
            }
        }

        // "repo###app##1.2.tar.gz" gives lastTag "##1.2.tar.gz", then "1.2.tar", then "1.2". Here
        // a blank tag is still returned, whereas the .tpxz and .lrz branches move on to the next
        // suffix.
        if (filename.contains(".gz")) {

            String tagName = StringUtils.defaultString(StringUtils.substringBetween(lastTag, "##", ".gz"));
            tagName = tagName.replace(".tar", "");

            return tagName;
        }

        return "";
    }

    /**
     * Binds a server socket on all interfaces and closes it at once; success means the port was
     * free at that moment, and another process may take it before the caller binds. Port 0 binds
     * an ephemeral port and returns true.
     */
    public static boolean isPortAvailable(int port) {

        try (ServerSocket ignored = new ServerSocket(port)) {

            Logger.debug("Address is available");
            return true;

        } catch (IOException e) {

            String exceptionCause = ExceptionUtils.getMessage(e);
            final String MSG = "Address in use";

            // An "Address in use" failure is expected and logged at debug level; any other
            // failure, such as lacking permission for a low port, is logged as an error. Both
            // return false.
            if (StringUtils.isNotBlank(exceptionCause) &&
                    exceptionCause.contains(MSG)) {

                Logger.debug(MSG);
                return false;
            }

            String exception = ExceptionUtils.getMessage(e);
            Logger.error(exception);
            return false;
        }
    }

    /**
     * Reverse test by connecting: a successful connection means something is listening, so false.
     * Every IOException, including an unreachable host, returns true.
     */
    public static boolean isPortAvailable(String ipAddress, int port) {

        try (Socket ignored = new Socket(ipAddress, port)) {
            return false;

        } catch (IOException ignored) {
            return true;
        }
    }

    /**
     * Runs "sudo sv status" inside the container named by CmdExecute.getVfyContainerName. The
     * service counts as running only on exit code 0 with stdout not starting with "down"; every
     * non-zero exit code gives false.
     */
    public static boolean isServiceRunning(String serviceName) {

        String command = "sudo sv status " + serviceName;

        TShell shell = new CmdExecute()
                .setContainerOptions(CmdExecute.getVfyContainerName())
                .setCommand(command)
                .execCmd()
                .getShell();

        int exitCode = shell.getExitCode();

        if (exitCode == 0) {
            return !shell.getStdOut().startsWith("down");

        } else {
            if (exitCode == 1 && shell.getStdOut().startsWith("fail")) {
                return false;
            }
            return false;
        }
    }

    /**
     * Writes the object with Java serialization, creating or truncating the file. A
     * non-Serializable object throws NotSerializableException, which is logged, and a partly
     * written file may remain.
     */
    public static void serializeToFile(Object obj, String filename) {

        try (
                OutputStream os = Files.newOutputStream(Paths.get(filename));

                ObjectOutputStream oos = new ObjectOutputStream(os)
        ) {
            oos.writeObject(obj);
            oos.flush();

        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    /**
     * Returns null for a missing file, a read error or an unknown class, which cannot be told
     * apart from a stored null. Callers must cast the result.
     */
    public static Object deserializeFromFile(String filename) {

        Path path = Paths.get(filename);
        if (Files.exists(path)) {

            try (
                    InputStream is = Files.newInputStream(path);

                    ObjectInputStream ois = new ObjectInputStream(is)
            ) {
                return ois.readObject();

            } catch (IOException | ClassNotFoundException e) {
                ExceptionCause.log(e);
                return null;
            }

        } else {
            Logger.error("Deserialize from file " + filename + " does not exist.");
            return null;
        }
    }

    /**
     * Any failure, including a missing file, returns 0, the same value as a file stamped at the
     * epoch.
     */
    public static long getEpochLastModified(String filename) {

        try {
            Path file = Paths.get(filename);
            BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
            FileTime lastModifiedTime = attr.lastModifiedTime();

            return lastModifiedTime.toInstant().toEpochMilli();

        } catch (Exception e) {

            ExceptionCause.log(e);
            return 0;
        }
    }

    /**
     * Rebuilds the map as a TreeMap in natural key order; keys must be Comparable and non-null,
     * and null values throw NullPointerException.
     */
    public static <K, V> Map<K, V> convertToTreeMap(Map<K, V> hashMap) {
        return hashMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                Map.Entry::getValue,
                (oldValue, newValue) -> newValue, TreeMap::new));
    }

    public static String convertBytesToHex(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    /**
     * Encodes the UTF-8 bytes as hex: "A" gives "41" and "é" gives "c3a9".
     */
    public static String convertStringToHex(String str) {

        char[] hexBytes = Hex.encodeHex(str.getBytes(StandardCharsets.UTF_8));
        return new String(hexBytes);
    }

    /**
     * Odd-length or non-hex input is logged with the input text and returns an empty array.
     */
    public static byte[] convertHexToBytes(String hex) {

        try {
            return Hex.decodeHex(hex);

        } catch (DecoderException e) {
            ExceptionCause.log(e);
            Logger.error("convertHexToBytes [" + hex + "]");

            return new byte[0];
        }
    }

    /**
     * Decodes hex and then UTF-8, so "6869" gives "hi"; byte sequences that are not valid UTF-8
     * become replacement characters rather than errors.
     */
    public static String convertHexToString(String hex) {

        try {
            return new String(Hex.decodeHex(hex), StandardCharsets.UTF_8);

        } catch (DecoderException e) {
            ExceptionCause.log(e);
            Logger.error("convertHexToString [" + hex + "]");

            return "";
        }
    }

    /**
     * Matches names and their listed abbreviations case-insensitively, so "MSECS" gives
     * MILLISECONDS. Any text not listed, "ms" for one, falls back to SECONDS. A null argument
     * throws NullPointerException.
     */
    public static TimeUnit getTimeUnit(String timeunit) {

        if (timeunit.equalsIgnoreCase("nanoseconds") || timeunit.equalsIgnoreCase("ns")) {
            return TimeUnit.NANOSECONDS;
        }

        if (timeunit.equalsIgnoreCase("microseconds") || timeunit.equalsIgnoreCase("usecs")) {
            return TimeUnit.MICROSECONDS;
        }

        if (timeunit.equalsIgnoreCase("milliseconds") || timeunit.equalsIgnoreCase("msecs")) {
            return TimeUnit.MILLISECONDS;
        }

        if (timeunit.equalsIgnoreCase("seconds") || timeunit.equalsIgnoreCase("secs")) {
            return TimeUnit.SECONDS;
        }

        if (timeunit.equalsIgnoreCase("minutes") || timeunit.equalsIgnoreCase("mins")) {
            return TimeUnit.MINUTES;
        }

        if (timeunit.equalsIgnoreCase("hours") || timeunit.equalsIgnoreCase("hrs")) {
            return TimeUnit.HOURS;
        }

        if (timeunit.equalsIgnoreCase("days") || timeunit.equalsIgnoreCase("ds")) {
            return TimeUnit.DAYS;
        }

        return TimeUnit.SECONDS;
    }

    /**
     * On Unix an exit code of 0 from ps for that ID counts as existing. On Windows the wmic query
     * must exit with 0 and print no "No Instance(s) Available" text. Any other OS returns false.
     */
    public static boolean isProcessIDExist(String processid) {

        // The whole command goes in as one list element; how it is split and run is left to Shell.
        List<String> cmd = new ArrayList<>();

        if (SystemUtils.IS_OS_UNIX) {

            String sbCmd = "/bin/ps -p " + processid + " -o command";
            cmd.add(sbCmd);

            Shell shell = new Shell().Process(cmd);

            int returnCode = shell.getReturnCode();

            if (returnCode == 0) {
                String stdResults = shell.getStdout();
                Logger.debug(stdResults);
                return true;

            } else {
                String errResults = shell.getStderr();
                Logger.debug(errResults);
            }
        }

        if (SystemUtils.IS_OS_WINDOWS) {

            String sbCmd = "wmic path Win32_Process where " + "handle='" + processid + "'" + " get name, commandline";
            cmd.add(sbCmd);

            Shell shell = new Shell().Process(cmd);

            int returnCode = shell.getReturnCode();

            if (returnCode == 0) {

                String stdResults = shell.getStdout();
                Logger.debug(stdResults);

                // wmic can exit with 0 when the handle is absent, so the output text is what
                // decides.
                return ! stdResults.contains("No Instance(s) Available");

            } else {
                String errResults = shell.getStderr();
                Logger.debug(errResults);
            }
        }

        return false;
    }

    /**
     * Returns 0 for not busy, 1 for busy and 2 for not found. Off Windows it returns 0 without
     * looking at the file.
     */
    public static int isFileBusy(String filename) {

        final int OK = 0;
        final int FILE_BUSY = 1;
        final int FILE_NOT_FOUND = 2;

        if (SystemUtils.IS_OS_WINDOWS) {

            final String tmpInstallFilename = filename + ".orig";
            final String FILE_ISBUSY = "file because it is being used by another process";

            if (!Files.exists(Paths.get(filename))) {
                return FILE_NOT_FOUND;
            }

            // The backup must be made before "del", because when the file is not locked the delete
            // succeeds and the file has to be restored from this copy.
            FileNIO.copyFile(filename, tmpInstallFilename);

            List<String> cmd = new ArrayList<>();
            String sbCmd = "del " + filename;

            cmd.add(sbCmd);

            Shell shell = new Shell().Process(cmd);

            shell.getReturnCode();

            String resultString = shell.getStdout();

            // The locked-file message means del failed and the original is untouched, so only the
            // backup is removed.
            if (resultString.contains(FILE_ISBUSY)) {
                removeQuietly(new File(tmpInstallFilename));
                return FILE_BUSY;
            }

            // Not locked, so del removed the file; it is restored from the backup, which is then
            // removed.
            FileNIO.copyFile(tmpInstallFilename, filename);
            removeQuietly(new File(tmpInstallFilename));
        }

        return OK;
    }

    /**
     * Sleeps only for MILLISECONDS, SECONDS or MINUTES; other units return at once, as do zero or
     * negative delays.
     */
    public static void delayTimer(long delay, TimeUnit timeUnit) {

        try {

            if (TimeUnit.MILLISECONDS == timeUnit) {
                TimeUnit.MILLISECONDS.sleep(delay);
            }

            if (TimeUnit.SECONDS == timeUnit) {
                TimeUnit.SECONDS.sleep(delay);
            }

            if (TimeUnit.MINUTES == timeUnit) {
                TimeUnit.MINUTES.sleep(delay);
            }

        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the caller or its executor can still see the
            // interruption after this method returns early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A new mutable single-element list holding "none".
     */
    public static List<String> setNone() {

        List<String> none = new ArrayList<>();
        none.add("none");

        return none;
    }

    /**
     * StringUtils.chomp removes a single trailing "\n", "\r" or "\r\n": "abc\r\n" gives "abc" but
     * "abc\n\n" gives "abc\n".
     */
    public static String stripLineEndings(String pkey) {

        return StringUtils.chomp(pkey);
    }

    public static int enforceMax(int value, int max) {
        return Math.min(value, max);
    }

    public static int enforceMin(int value, int min) {
        return Math.max(value, min);
    }

    /**
     * The minimum is applied first, so when min exceeds max the result is max: (5, 10, 8) gives
     * max(5, 10) = 10, then min(10, 8) = 8.
     */
    public static int enforceMinMax(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long enforceMax(long value, long max) {
        return Math.min(value, max);
    }

    public static long enforceMin(long value, long min) {
        return Math.max(value, min);
    }

    public static long enforceMinMax(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Runs the external "hostname" command rather than reading the environment as getHostname
     * does; blank output gives "UnknownHostname".
     */
    public static String getComputerName() {

        String hostname = new CmdExecute().setCommand("hostname").execCmd().getStdOut().trim();
        if (StringUtils.isNotBlank(hostname)) {
            return hostname;
        } else {
            return "UnknownHostname";
        }
    }

    /**
     * Local time as year, then two-digit month, day, hour, minute and second with no separators,
     * 14 digits for four-digit years.
     */
    public static String getDateFormat() {


        LocalDateTime now = LocalDateTime.now();
        int year = now.getYear();
        int month = now.getMonthValue();
        int day = now.getDayOfMonth();

        int hour = now.getHour();
        int minute = now.getMinute();
        int second = now.getSecond();

        return String.format("%d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
    }

    public static long getEpochSeconds() {
        return Instant.now().getEpochSecond();
    }

    public static long getEpochMilliseconds() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Threads are named threadName-0, threadName-1 and so on, one counter per returned factory, at
     * normal priority.
     */
    public static ThreadFactory getThreadFactory(String threadName, boolean bDaemon) {

        return new ThreadFactoryBuilder()
                .setPriority(Thread.NORM_PRIORITY)
                .setNameFormat(threadName + "-%d")
                .setDaemon(bDaemon)
                .build();
    }

    /**
     * Guava rejects a priority outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY with
     * IllegalArgumentException.
     */
    public static ThreadFactory getThreadFactory(String threadName, boolean bDaemon, int priority) {

        return new ThreadFactoryBuilder()
                .setPriority(priority)
                .setNameFormat(threadName + "-%d")
                .setDaemon(bDaemon)
                .build();
    }

    /**
     * Adds "/install/" to the configured update-site root. The result is "" only when quickPing
     * returns true and HttpStatus then reports a non-OK status; when the ping returns false, the
     * URL is still returned.
     */
    public static String getMitosisUpdateSiteRootUrl() {

        String mitosis = Util.getMitosisUpdateSite() + "/install/";

        if (Http.quickPing(mitosis, Util.getQuickPingTimeout(), true)) {

            if (!HttpStatus.isHttpOk()) {

                Terminal.inst.printMessage("Mitosis install site is not available. Try again later or see log.");
                Logger.info(Utils.logFormatter("41", "Mitosis update site", mitosis));
                Logger.info(Utils.logFormatter("41", "Mitosis update site unavailable",
                        HttpStatus.getHttpStatusCode() + ":" + HttpStatus.getHttpStatusDesc()));

                return "";
            }
        }

        return mitosis;
    }

    /**
     * Only "0600", "0700", "0755", "0775" and "0777" are recognized; other values and missing
     * paths do nothing. File systems without POSIX attributes throw UnsupportedOperationException,
     * which is not caught.
     */
    public static void filePermissions(Path path, String permission) {

        try {
            if (Files.exists(path)) {

                // posixOwner always runs first because it clears every bit; the group and other
                // helpers then change only their own bits. "0755" becomes owner rwx, then group
                // r-x, then other r-x, each written with a separate call.
                switch (permission) {

                    case "0600": {
                        posixOwner(path, true);
                        break;
                    }
                    case "0700": {
                        posixOwner(path, false);
                        break;
                    }
                    case "0755": {
                        posixOwner(path, false);
                        posixGroup(path, true);
                        posixOther(path, true);
                        break;
                    }
                    case "0775": {
                        posixOwner(path, false);
                        posixGroup(path, false);
                        posixOther(path, true);
                        break;
                    }
                    case "0777": {
                        posixOwner(path, false);
                        posixGroup(path, false);
                        posixOther(path, false);
                        break;
                    }
                }
            }

        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    /**
     * Clears the whole set, group and other bits too, then grants owner read and write, plus
     * execute when rw is false, so rw = true gives rw-------.
     */
    private static void posixOwner(Path path, boolean rw) throws IOException {

        Set<PosixFilePermission> perms = Files.readAttributes(path, PosixFileAttributes.class).permissions();
        perms.clear();

        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        if (!rw) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }

        Files.setPosixFilePermissions(path, perms);
    }

    /**
     * Replaces only the group bits: rx = true gives r-x and false gives rwx.
     */
    private static void posixGroup(Path path, boolean rx) throws IOException {

        Set<PosixFilePermission> perms = Files.readAttributes(path, PosixFileAttributes.class).permissions();
        perms.removeIf(perm -> perm.name().startsWith("GROUP_"));

        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_EXECUTE);
        if (!rx) {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }

        Files.setPosixFilePermissions(path, perms);
    }

    /**
     * Replaces only the others bits, with the same meaning of rx as for the group.
     */
    private static void posixOther(Path path, boolean rx) throws IOException {

        Set<PosixFilePermission> perms = Files.readAttributes(path, PosixFileAttributes.class).permissions();
        perms.removeIf(perm -> perm.name().startsWith("OTHERS_"));

        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);
        if (!rx) {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }

        Files.setPosixFilePermissions(path, perms);
    }

    /**
     * Reads the rest of the stream as UTF-8 and leaves it open, so the caller still owns closing
     * it. Null or a read error gives "".
     */
    public static String getString(InputStream inputStream) {

        if (inputStream != null) {
            try {
                return IOUtils.toString(inputStream, StandardCharsets.UTF_8);

            } catch (IOException e) {
                ExceptionCause.log(e);
                return "";
            }
        }
        return "";
    }

    /**
     * Returns the first run of digits anywhere: "java 1234 x" gives "1234", but "v2 1234" gives
     * "2". No digits gives "".
     */
    public static String getProcessId(String string) {

        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(string);
        if (m.find()) {

            return m.group();
        }

        return "";
    }

    /**
     * Wraps the text in quotes without escaping quotes inside it.
     */
    public static String doubleQuotes(String string) {

        return "\"" + string + "\"";
    }

    /**
     * Produces backslash-escaped quotes around the text: abc becomes \"abc\".
     */
    public static String escapeDoubleQuotes(String string) {
        return "\\\"" + string + "\\\"";
    }

    /**
     * Accepts literal IPv4 dotted quads or IPv6 text; host names are rejected.
     */
    public static boolean isValidInetAddress(String inetAddress) {

        if (InetAddressValidator.getInstance().isValidInet4Address(inetAddress)) {
            return true;
        }

        if (InetAddressValidator.getInstance().isValidInet6Address(inetAddress)) {
            return true;
        }

        return false;
    }

    /**
     * Scans only the top level of the directory for names ending in ".jar" and maps each file name
     * to its JarManifest star date, skipping jars with none. The TreeMap keeps the names sorted.
     */
    @SuppressWarnings("WeakerAccess")
    public static TreeMap<String, String> getJarVersions(String directory) {

        Path pDirectory = Paths.get(directory);
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(pDirectory)) {

            final TreeMap<String, String> versions = new TreeMap<>();

            paths.forEach((Path entry) -> {

                if (entry.toString().endsWith(".jar")) {

                    String starDate = JarManifest.getStarDate(entry.toString());
                    if (StringUtils.isNotBlank(starDate)) {
                        versions.put(entry.getFileName().toString(), starDate);
                    }
                }
            });

            return versions;

        } catch (IOException e) {
            ExceptionCause.log(e);
            // An unreadable or missing directory gives null, while a directory with no qualifying
            // jars gives an empty map.
            return null;
        }
    }

    /**
     * The title is left-aligned in 41 columns and the message is padded only to its own length:
     * ("Port", "8080") gives "Port", 37 spaces, then " [8080]".
     */
    public static String logFormatter(String title, String message) {
        return String.format("%-41s [%-" + message.length() + "s]", title, message);
    }

    /**
     * Runs only when the first and last characters both equal the first character of charToRemove;
     * then every leading and trailing character found in charToRemove is stripped, so "\"\"abc\""
     * with "\"" gives "abc".
     */
    public static String removeLeadTrailChar(String origString, String charToRemove) {

        if (origString != null & charToRemove != null) {

            char firstChar = origString.charAt(0);
            char lastChar = origString.charAt(origString.length() - 1);

            if (firstChar == charToRemove.toCharArray()[0] &&
                    lastChar == charToRemove.toCharArray()[0]) {

                String removed = StringUtils.stripStart(origString, charToRemove);
                removed = StringUtils.stripEnd(removed, charToRemove);

                return removed;
            }
        }

        return origString;
    }

    /**
     * Returns true only when the start command exits with 0 and its stdout begins with "ok: run".
     */
    public static boolean startDiscoveryService() {

        CmdExecute cmdExecute = new CmdExecute()
                .setWorkingDirectory("/opt/vfy-peer")
                .setCommand("sudo sv start vfy-discovery-svc")
                .execCmd();

        int status = cmdExecute.getReturnCode();
        if (status == 0) {

            return cmdExecute.getStdOut().startsWith("ok: run");
        }

        return false;
    }

    public static Instant startWatch() {
        return Instant.now();
    }

    /**
     * Measures wall-clock milliseconds since startWatch, so system clock changes during the
     * interval shift the result.
     */
    public static long stopWatch(Instant start) {
        return Duration.between(start, Instant.now()).toMillis();
    }

    /**
     * Divides as a double: 1500 gives "1.5" and 1000 gives "1.0".
     */
    public static String elapsedTimeInSecond(long milliseconds) {
        return String.valueOf((double) milliseconds / 1000);
    }

    /**
     * A null stream is ignored; a close failure is logged, not thrown.
     */
    public static void closeQuietly(InputStream inputStream) {

        if (inputStream != null) {

            try {
                inputStream.close();

            } catch (IOException e) {
                ExceptionCause.log(e);

            }
        }
    }

    public static void closeQuietly(OutputStream outputStream) {

        if (outputStream != null) {
            try {
                outputStream.close();

            } catch (IOException e) {
                ExceptionCause.log(e);
            }
        }
    }

    /**
     * FileUtils.deleteQuietly also deletes directories recursively and does not throw; a false
     * result is only logged at debug level.
     */
    public static void removeQuietly(File file) {

        if (!FileUtils.deleteQuietly(file)) {
            Logger.debug(logFormatter("41", "Failed to remove file", file.getName()));
        }
    }

    /**
     * Moves a file by copying and then force-deleting the source. The map's "Status" holds a
     * Boolean and "Info" a message.
     */
    public static Map<String, Object> renameFile(File source, File target) {

        Map<String, Object> mapStatus = new HashMap<>();

        try {
            if (!source.setWritable(true)) {

                mapStatus.put("Status", false);
                mapStatus.put("Info", "File is not writeable" + source.getName());

            } else {

                // If forceDelete fails after the copy, the IOException branch reports failure
                // while the copy remains in place.
                FileUtils.copyFile(source, target);
                FileUtils.forceDelete(source);
                mapStatus.put("Status", true);
                mapStatus.put("Info", "Succeeded");
            }

            return mapStatus;

        } catch (FileSystemException fse) {

            // FileSystemException must be caught before the more general IOException. On Unix the
            // fallback copies through Sudo and reports true without checking it or deleting the
            // source; elsewhere the empty map is returned, so "Status" reads as null.
            if (SystemUtils.IS_OS_UNIX) {

                Sudo.copyFile(source.getAbsolutePath(), target.getAbsolutePath());

                mapStatus.put("Status", true);
                mapStatus.put("Info", "Last attempt, using sudo copyFile");

                return mapStatus;
            }
        } catch (IOException e) {

            String exception = ExceptionUtils.getMessage(e);
            Logger.debug(exception);

            mapStatus.put("Status", false);
            mapStatus.put("Info", exception);
            return mapStatus;
        }

        return mapStatus;
    }

    /**
     * Decodes form encoding: "+" becomes a space and %XX sequences are read as UTF-8; malformed
     * escapes throw IllegalArgumentException, which is not caught. UTF-8 is a charset every JVM
     * must support, so the null branch is not expected to run.
     */
    public static String getDecodedString(String encodedString) {

        try {
            return URLDecoder.decode(encodedString, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            ExceptionCause.log(e);
            return null;
        }
    }

    /**
     * Form-encodes the text, so spaces become "+" rather than "%20": "a b&c" gives "a+b%26c".
     */
    public static String getEncodedString(String rawString) {

        try {
            return URLEncoder.encode(rawString, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            ExceptionCause.log(e);
            return null;
        }
    }

    public static boolean isValidURL(String urlString) {

        try {
            new URL(urlString).toURI();
            return true;

        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }

    /**
     * Tests the shape of a host name with a 1-6 character suffix and an optional path or query,
     * not percent-encoding: "example.com/path?q=1" matches, anything with a space does not. The ^
     * and $ anchors make find() cover the whole string.
     */
    public static boolean isUrlEncoded(String urlStringWithoutProtocol) {

        return Pattern.compile("^[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b[-a-zA-Z0-9()@:%_+.~#?&/=]*$")
                .matcher(urlStringWithoutProtocol)
                .find();
    }

    /**
     * "/" is replaced before ":", so "repo/app:1.2" becomes "repo###app##1.2"; names that already
     * contain '#' do not convert back unchanged.
     */
    public static String imageTagToNormFormat(String vosImageTagFormat) {

        String converted = vosImageTagFormat.replace("/", "###");
        converted = converted.replace(":", "##");
        return converted;
    }

    /**
     * "###" must be replaced before "##", or a three-hash run would become ":#" instead of "/".
     */
    public static String normToImageTagFormat(String vosNormFormat) {

        String converted = vosNormFormat.replace("###", "/");
        converted = converted.replace("##", ":");
        return converted;
    }

    /**
     * File.length gives 0 for a missing file, so a missing file reports size 0. The long is
     * widened to float before conversion.
     */
    public static float getHumanReadableFileSize(String filename, FileSizeType type) {

        File file = new File(filename);
        float bytes = file.length();

        return humanReadableSize(bytes, type);
    }

    /**
     * The extension must match exactly, leading dot included and case-sensitive; unknown
     * extensions and missing files return null.
     */
    public static String getChecksum(String csFileExt, File file) {

        if (file.exists()) {

            switch (csFileExt) {

                case ".sha1":
                    return FileHash.SHA1.checksum(file);

                case ".crc32":
                    return FileHash.CRC32.checksum(file);

                case ".md5":
                    return FileHash.MD5.checksum(file);

                case ".sha256":
                    return FileHash.SHA256.checksum(file);

                case ".sha512":
                    return FileHash.SHA512.checksum(file);

                default:
                    return null;
            }
        }

        return null;
    }

    /**
     * Compares the file's checksum with the first space-separated token of the sidecar file named
     * filename plus extension, e.g. "app.jar.sha256", the layout that sha256sum writes as hash,
     * spaces, name.
     */
    public static boolean isChecksumSame(String filename, String csFileExt) {

        Path filePath = Paths.get(filename);

        if (Files.exists(filePath)) {

            String fileChecksum = getChecksum(csFileExt, filename);
            if (StringUtils.isNotBlank(fileChecksum)) {

                // The comparison is case-sensitive, so the sidecar's hex must use the same letter
                // case as FileHash's output.
                String checkSumFile = FileNIO.readStringFromFile(filename + csFileExt).split(" ")[0];
                return fileChecksum.equals(checkSumFile);
            }

            Logger.info("FileChecksum failed: " + filename);
            return false;
        }

        Logger.debug("FileChecksum does not exist " + filename);
        return false;
    }

    public static String getChecksum(String csFileExt, String filename) {
        return getChecksum(csFileExt, new File(filename));
    }

    /**
     * Every unit is computed and one is chosen; 1536 bytes as KB gives 1.5, and 1,000,000 bytes as
     * MB gives 0.95367, rounded to 0.95. Types not listed in the switch give 0, and a null type
     * throws NullPointerException.
     */
    public static float humanReadableSize(float fileSize, FileSizeType type) {

        final int BLOCK_SIZE = 1024;
        float bytes = fileSize;
        float kilobytes = (bytes / BLOCK_SIZE);
        float megabytes = (kilobytes / BLOCK_SIZE);
        float gigabytes = (megabytes / BLOCK_SIZE);

        float terabytes = (gigabytes / BLOCK_SIZE);
        float petabytes = (terabytes / BLOCK_SIZE);

        switch (type) {

            case B:
                fileSize = bytes;
                break;
            case KB:
                fileSize = kilobytes;
                break;
            case MB:
                fileSize = megabytes;
                break;
            case GB:
                fileSize = gigabytes;
                break;
            case TB:
                fileSize = terabytes;
                break;
            case PB:
                fileSize = petabytes;
                break;
            default:
                fileSize = 0;
                break;
        }

        return round(fileSize);
    }

    /**
     * Going through Float.toString rounds the value as printed rather than its binary expansion:
     * 2.675f becomes "2.675" and HALF_UP gives 2.68. NaN or infinity throws NumberFormatException.
     */
    private static float round(float decimal) {

        BigDecimal bd = new BigDecimal(Float.toString(decimal));
        return bd.setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Packs targetDirectory into an XZ-compressed tar in destDirectory under a name built from
     * baseFilename; I/O errors propagate to the caller instead of being logged.
     */
    public static boolean tarXz(String baseFilename, String destDirectory, String targetDirectory)
            throws IOException {

        Archiver archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.XZ);
        File archive = archiver.create(baseFilename, new File(destDirectory), new File(targetDirectory));

        return archive.exists();
    }

    /**
     * Extracts a gzip-compressed tar into destDirectory; failures propagate as IOException.
     */
    public static void untarGzip(String filename, String destDirectory) throws IOException {

        Archiver archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP);
        archiver.extract(new File(filename), new File(destDirectory));
    }

    /**
     * The width is inserted into the format string, so it must be numeric text. If width, title or
     * message is empty, the fixed widths 41 and 10 are used, so a "%-0s" specifier, which
     * Formatter rejects, is never built.
     */
    public static String logFormatter(String width, String title, String message) {

        if (
                !width.isEmpty() &&
                        !title.isEmpty() &&
                        !message.isEmpty()
        ) {
            return String.format("%-" + width + "s [%-" + message.length() + "s]", title, message);
        }

        return String.format("%-41s [%-10s]", title, message);
    }

    /**
     * Deletes the directory's direct children, keeping the named entry and "vfy-install.jar", and
     * dot-names too when bIgnoreDotFiles is set. A missing or non-directory dir makes listFiles
     * return null, and requireNonNull then throws.
     */
    public static void rmDirExcept(File dir, String exceptFileOrFolder, boolean bIgnoreDotFiles) {

        for (File file : Objects.requireNonNull(dir.listFiles())) {

            String filename = file.getName();
            if (bIgnoreDotFiles) {
                if (
                        !filename.equals(exceptFileOrFolder) &&
                                !filename.equals("vfy-install.jar") &&
                                !filename.startsWith(".")
                ) {

                    deleteFile(file);
                }

            } else {

                if (
                        !filename.equals(exceptFileOrFolder) &&
                                !filename.equals("vfy-install.jar")
                ) {

                    deleteFile(file);
                }
            }
        }
    }

    /**
     * Non-empty subdirectories fail with DirectoryNotEmptyException, which is logged while the
     * loop goes on.
     */
    private static void deleteFile(File file) {

        try {
            Files.delete(Paths.get(file.getAbsolutePath()));

        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    /**
     * First pass removes entries that File.isHidden reports; on Unix those are dot-names, and on
     * Windows it is a file attribute.
     */
    public static void removeHiddenFiles(String directory, List<String> ignoreList) {

        final File dir = new File(directory);
        File[] hiddenFiles = dir.listFiles(File::isHidden);
        removeFiles(hiddenFiles, ignoreList);

        // Second pass removes names starting with ".-", which on Windows need not carry the hidden
        // attribute.
        hiddenFiles = dir.listFiles((parentDir, name) -> name.startsWith(".-"));
        removeFiles(hiddenFiles, ignoreList);

    }

    /**
     * The filter is a glob, e.g. "*.tmp"; names starting with ".-" are kept. The try wraps the
     * loop, so the first failed delete stops the remaining entries.
     */
    public static void removeFilesByFilter(String directory, String filter) {

        try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(directory), filter)) {

            for (Path path : paths) {
                String file = path.getFileName().toString();

                if (!file.startsWith(".-")) {
                    Files.delete(path);
                }
            }

        } catch (IOException e) {
            ExceptionCause.log(e);
        }
    }

    /**
     * Null or empty arrays are ignored; a null ignoreList deletes every entry, and each failure is
     * logged before moving on.
     */
    private static void removeFiles(File[] files, List<String> ignoreList) {

        if (ArrayUtils.isNotEmpty(files)) {

            for (File hiddenFile : files) {
                try {

                    if (ignoreList != null) {

                        if (!isInIgnoreList(hiddenFile.getName(), ignoreList)) {
                            Files.delete(Paths.get(hiddenFile.getAbsolutePath()));
                        }

                    } else {
                        Files.delete(Paths.get(hiddenFile.getAbsolutePath()));
                    }

                } catch (IOException e) {
                    ExceptionCause.log(e);
                }
            }
        }
    }

    /**
     * Matches by substring, so an ignore entry ".git" also protects ".gitignore".
     */
    private static boolean isInIgnoreList(String hiddenFile, List<String> ignoreList) {

        for (String ignoreFile : ignoreList) {
            if (hiddenFile.contains(ignoreFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only existing files are updated through PreservePropLayout; a missing file is skipped
     * without a log entry.
     */
    public static void setPropertyValue(String propertiesFilename, String key, String value) {

        Path propertiesFilenamePath = Paths.get(propertiesFilename);
        if (Files.exists(propertiesFilenamePath)) {
            PreservePropLayout propertiesFile = new PreservePropLayout(propertiesFilename);
            propertiesFile.update(key, value);
        }
    }

    /**
     * Reads through Commons Configuration, which returns null for an absent key; a missing file or
     * parse error gives "". Unlike getProperty, the library splits comma-separated values into a
     * list and getString returns the first element.
     */
    public static String getPropertyValue(String propertiesFilename, String key) {

        Path propertiesFilenamePath = Paths.get(propertiesFilename);
        if (Files.exists(propertiesFilenamePath)) {

            try {
                PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration(propertiesFilename);
                return propertiesConfiguration.getString(key);

            } catch (ConfigurationException e) {
                ExceptionCause.log(e);
                return "";
            }
        }
        return "";
    }

    /**
     * Returns the stored local address when it is non-blank. A missing key gets the new value
     * added and a stored empty value gets it updated, and the new value is returned. Without the
     * file, the new value is returned unsaved.
     */
    public static String getPeerUuid() {

        final String PEER_LOCAL_ADDRESS = "peer.local.address";
        Path path = Paths.get(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
        // A fresh identifier is generated on every call, even when the stored one is then used.
        String genPeerUuid = UUIDGenerator.generateType4UUIDPlus();

        if (Files.exists(path)) {

            String peerUuid = getProperty(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, PEER_LOCAL_ADDRESS);
            if (peerUuid == null) {

                PreservePropLayout preservePropLayout = new PreservePropLayout(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
                preservePropLayout.add(PEER_LOCAL_ADDRESS, genPeerUuid);

                return genPeerUuid;
            }

            // getProperty returns "" on a read error as well, so a failed read also overwrites the
            // stored value.
            if (peerUuid.equals("")) {

                PreservePropLayout preservePropLayout = new PreservePropLayout(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
                preservePropLayout.update(PEER_LOCAL_ADDRESS, genPeerUuid);
            }

            if (StringUtils.isNotBlank(peerUuid)) {

                return peerUuid;

            } else {
                return genPeerUuid;
            }
        }

        return genPeerUuid;
    }

    /**
     * The overloads are plain lookups that return null for an absent key; getHmapValue is the
     * HashMap-of-Object form used by getGeoAsString.
     */
    public static Object getMapValue(Map<String, Object> map, String key) {
        return map.get(key);
    }

    public static Object getMapValue(HashMap<String, String> hashMap, String key) {
        return hashMap.get(key);
    }

    public static Object getHmapValue(HashMap<String, Object> hashMap, String key) {
        return hashMap.get(key);
    }

    /**
     * Locking on Utils.class makes reads through this method run one at a time. Properties.load
     * reads the stream as ISO-8859-1. An absent key gives null, and a missing file or read error
     * gives "".
     */
    public static String getProperty(String filePath, String key) {

        synchronized (Utils.class) {

            Properties prop = new Properties();
            Path path = Paths.get(filePath);

            if (Files.exists(path)) {

                try (InputStream inputStream = Files.newInputStream(path)) {

                    prop.load(inputStream);
                    return prop.getProperty(key);

                } catch (IOException e) {

                    ExceptionCause.log(e);
                    return "";
                }
            }
        }

        return "";
    }

    public static String center(String s, int size) {
        return center(s, size, ' ');
    }

    /**
     * Null input, or a size no larger than the text, returns it unchanged.
     */
    public static String center(String s, int size, char pad) {

        if (s == null || size <= s.length())
            return s;

        StringBuilder sb = new StringBuilder(size);

        // The left side gets floor((size - length) / 2) pad characters and the rest go on the
        // right: center("ab", 5) gives " ab  ".
        for (int i = 0; i < (size - s.length()) / 2; i++) {
            sb.append(pad);
        }

        sb.append(s);

        while (sb.length() < size) {
            sb.append(pad);
        }

        return sb.toString();
    }

    /**
     * split takes a regex and keeps the text before its first match: "app.tar.gz" gives "app".
     * Suffixes are checked in the order .tar, .lrz, .tpxz, .gz.
     */
    public static String displayImageFormat(String fileEntry) {

        if (fileEntry.contains(".tar")) {
            return fileEntry.split(".tar")[0];
        }

        if (fileEntry.contains(".lrz")) {
            return fileEntry.split(".lrz")[0];
        }

        if (fileEntry.contains(".tpxz")) {
            return fileEntry.split(".tpxz")[0];
        }

        if (fileEntry.contains(".gz")) {
            return fileEntry.split(".gz")[0];
        }

        return fileEntry;
    }

    /**
     * A count of zero or less gives "".
     */
    public static String makeDashes(int count) {

        StringBuilder sb = new StringBuilder();

        for (int counter = 0; counter < count; counter++) {
            sb.append("-");
        }

        return sb.toString();
    }

    /**
     * Deletes every file and then each directory once its contents are gone, the root included.
     * The first failure stops the whole walk, because the visitor's exception leaves walkFileTree.
     */
    public static void nukeDirectory(String filepath) {

        final Path directory = Paths.get(filepath);
        // One-element array so the anonymous visitor can record the last path it tried, which the
        // busy-file log line then names.
        final Path[] keepFile = new Path[1];

        if (Files.exists(directory)) {

            try {

                // walkFileTree does not follow symbolic links by default, so links are removed and
                // their targets are left alone.
                Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {

                        keepFile[0] = file;
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path file, IOException exc) throws IOException {

                        keepFile[0] = file;
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }
                });

            } catch (FileSystemException fse) {

                String exception = ExceptionUtils.getMessage(fse);

                char[] BUSY = {
                        'B', 'u', 's', 'y', ' ', 'f', 'i', 'l', 'e'};

                final char[] COULD_NOT_REMOVE = {
                        'C', 'o', 'u', 'l', 'd',
                        ' ', 'n', 'o', 't',
                        ' ', 'b', 'e', ' ',
                        'r', 'e', 'm', 'o',
                        'v', 'e', 'd', ':',
                        ' '};

                final char[] BUSY_FILE_BY_PROCESS_MSG = {
                        'b', 'e', 'i', 'n', 'g', ' ', 'u', 's', 'e', 'd',
                        ' ', 'b', 'y', ' ', 'a', 'n', 'o', 't', 'h', 'e', 'r', ' ',
                        'p', 'r', 'o', 'c', 'e', 's', 's', '.'};

                // A message containing the "being used by another process." phrase is logged at
                // info level as a busy file with the path; any other FileSystemException is logged
                // as an error.
                if (exception.contains(String.valueOf(BUSY_FILE_BY_PROCESS_MSG))) {

                    Logger.info(Utils.logFormatter("41",
                            String.valueOf(BUSY),
                            String.valueOf(COULD_NOT_REMOVE) + Arrays.toString(keepFile)));
                } else {
                    Logger.error(exception);
                }

            } catch (IOException e) {
                ExceptionCause.log(e);
            }
        }
    }

    /**
     * Tries one synchronous lookup first. On failure it retries every retryInterval seconds until
     * an address arrives; retryTimeout is in minutes, and when it runs out the process exits with
     * status 1.
     */
    public static String getPublicIP(int retryTimeout, int retryInterval) {

        final int NODELAY = 0;
        final String publicIP = new NsLookup().myip().getIPAddress();

        if (StringUtils.isNotBlank(publicIP)) {

            // The stored value comes from Constants.VFY_PROPERTIES_PEERSVC_FILE and is rewritten
            // only when it is non-blank and differs; a blank stored value leads to no write.
            String currentPublicIP = getProperty(Constants.VFY_PROPERTIES_PEERSVC_FILE, "peer.public.ipaddress");

            if (StringUtils.isNotBlank(currentPublicIP)) {
                if (! currentPublicIP.equals(publicIP)) {
                    writePublicIPAddress(publicIP);
                }
            }
            return publicIP;
        }

        // Atomic holders let the scheduled task and the waiting thread exchange the retry count
        // and the result.
        AtomicInteger retry = new AtomicInteger();
        AtomicReference<String> publicip = new AtomicReference<>();
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(
                Utils.getThreadFactory("GetPublicIPAddress", false, Thread.MAX_PRIORITY));

        // The first attempt runs at once on a non-daemon thread at maximum priority; success
        // writes the address and shuts the executor down, which ends the wait below. An exception
        // inside the task cancels later runs, leaving the wait to time out.
        ses.scheduleAtFixedRate(() -> {

            publicip.set(new NsLookup().myip().getIPAddress());

            if (StringUtils.isNotBlank(publicip.get())) {
                writePublicIPAddress(publicip.get());

                ses.shutdownNow();
            }

            retry.incrementAndGet();
            Logger.debug(Utils.logFormatter("41", "Acquire Public IP", "failed, retry " + retry.get()));

        }, NODELAY, retryInterval, TimeUnit.SECONDS);

        try {

            // awaitTermination returns false only if no attempt succeeded within retryTimeout
            // minutes.
            if (!ses.awaitTermination(retryTimeout, TimeUnit.MINUTES)) {

                Logger.info(Utils.logFormatter("41", "Acquire Public IP", "timed out with " + retry.get() + " retries"));
                Logger.info(Utils.logFormatter("41", "Acquire Public IP", "failed to acquire a public IP address. Please restart peer"));
                System.exit(1);
            }

        } catch (InterruptedException e) {
            // On interruption the retries are cancelled and the flag is restored before returning.
            ses.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // Reached after success, or after an interruption with no address, in which case
        // requireNonNull throws NullPointerException.
        return Objects.requireNonNull(publicip.get());
    }

    /**
     * Writes the address to Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, but only if that file
     * exists, and always writes it to the public IP cache file.
     */
    private static void writePublicIPAddress(String publicip) {

        setPropertyValue(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, "peer.public.ipaddress", publicip);

        FileNIO.writeStringToFile(Paths.get(Constants.PUBLICIP_CACHEFILE), publicip);
    }

    /**
     * Maps true to 1 and false to 0; a null Boolean throws NullPointerException on unboxing.
     */
    public static int boolToInt(Boolean b) {
        return b ? 1 : 0;
    }
}
