// Android build steps Maven has no plugin for, run by gmavenplus-plugin (goal execute) at
// generate-sources, after Maven has resolved the dependencies (compile + test scopes):
//
//  1. every AAR dependency is unpacked into target/aar/; its classes.jar (and libs/*.jar)
//     replace the .aar on Maven's class paths, keeping the scope (compile AARs -> compile + test
//     class path, test AARs -> test class path only);
//  2. the AAR manifests are merged into the app's (target/android/AndroidManifest.xml);
//  3. the AAR res/ folders are copied to target/android/res/, rewriting what Debian's aapt (v1,
//     API 29 framework) cannot compile and leaving out what needs a newer framework (logged in
//     target/android/dropped-for-aapt.txt);
//  4. aapt links app res + library res into target/android/resources.ap_ and R.txt;
//  5. R.java for the app package, android.extraRPackages and every AAR package, from the final
//     ids (target/generated-sources/android; test-only AARs: target/generated-test-sources/android);
//  6. view binding classes (XxxBinding) for the app's layouts;
//  7. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
//     merged manifest and the resource apk are.
//  If aapt or framework-res.apk is missing it runs scripts/install-system-deps.sh first.
//
// Bindings from gmavenplus: project (MavenProject), log, session.

import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.w3c.dom.Element
import org.w3c.dom.Node

def t0 = System.currentTimeMillis()
def props = project.properties
File basedir = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, "aar")
File androidDir = new File(target, "android")
File resOut = new File(androidDir, "res")
File rMain = new File(target, "generated-sources/android")        // R.java + view bindings
File rTest = new File(target, "generated-test-sources/android")   // R.java of test-only AARs
File appManifest = new File(basedir, props.getProperty("android.manifest", "src/main/AndroidManifest.xml"))
File appRes = new File(basedir, props.getProperty("android.res", "src/main/res"))
File appAssets = new File(basedir, props.getProperty("android.assets", "src/main/assets"))
String aapt = props.getProperty("android.aapt", "aapt")
File frameworkRes = new File(props.getProperty("android.framework.res",
        "/usr/share/android-framework-res/framework-res.apk"))
Map<String, String> placeholders = [:]
props.getProperty("android.manifestPlaceholders", "").split(/[,\s]+/).findAll { it.contains("=") }.each {
    def (k, v) = it.split("=", 2); placeholders[k] = v
}

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.getText("UTF-8")
    int rc = p.waitFor()
    [rc, out]
}
def haveAapt = { try { run([aapt, "version"])[0] == 0 } catch (IOException e) { false } }
if (!frameworkRes.file || !haveAapt()) {
    File installer = new File(basedir, "scripts/install-system-deps.sh")
    log.info("android: aapt or ${frameworkRes} missing, running ${installer}")
    def (irc, iout) = installer.file ? run(["bash", installer.path]) : [1, "no ${installer}"]
    if (irc != 0 || !frameworkRes.file || !haveAapt()) throw new IllegalStateException(
            "aapt / ${frameworkRes} missing: apt-get install aapt android-framework-res\n${iout}")
}

// ---------------------------------------------------------------- 1. AARs -> class path
def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"

def libs = []          // [artifact, dir, pkg, scope]
def extraArtifacts = []
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File f = new File(dir, e.name)
            if (!f.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { os -> zf.getInputStream(e).withCloseable { os << it } }
        }
    }
}
project.artifacts.findAll { it.type == "aar" }.each { a ->
    File aarFile = a.file
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, ".unpacked")
    String key = "${aarFile.absolutePath}:${aarFile.length()}:${aarFile.lastModified()}"
    if (!stamp.file || stamp.text != key) {
        dir.deleteDir(); dir.mkdirs()
        unzip(aarFile, dir)
        stamp.text = key
    }
    File classes = new File(dir, "classes.jar")
    if (!classes.file) {   // an AAR without code: an empty jar keeps the class path valid
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") }?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name - '.jar'}", a.version,
                a.scope, "jar", null, jarHandler)
        x.file = j
        extraArtifacts << x
    }
    def m = new File(dir, "AndroidManifest.xml")
    String pkg = m.file ? (m.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    libs << [artifact: a, dir: dir, pkg: pkg, scope: a.scope]
}
if (extraArtifacts) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extraArtifacts)
    project.resolvedArtifacts = all
}
log.info("android: ${libs.size()} AARs on the class path (${extraArtifacts.size()} libs/*.jar)")

// ---------------------------------------------------------------- framework (API 29) symbols
def (fwRc, fwDump) = run([aapt, "dump", "resources", frameworkRes.path])
if (fwRc != 0) throw new IllegalStateException("aapt dump of ${frameworkRes} failed:\n${fwDump}")
Set<String> fwPublic = new HashSet<>()
(fwDump =~ /spec resource 0x\w+ android:(\w+)\/(\S+): flags=0x(\w+)/).each { all, type, name, flags ->
    if ((Long.parseLong(flags, 16) & 0x40000000L) != 0) fwPublic << "${type}/${name}".toString()
}
def fwKnownRef = { String ref ->   // "@android:color/x", "?android:attr/x", "?android:x"
    def m = (ref =~ /^[@?]\*?android:(?:(\w+)\/)?([\w.]+)$/)
    if (!m.find()) return true
    String type = m.group(1) ?: "attr"
    fwPublic.contains("${type}/${m.group(2)}".toString())
}

// ---------------------------------------------------------------- 3. library res, filtered
def dropped = []   // what aapt v1 / API 29 cannot take
Map<String, String> macros = [:]   // aapt2 <macro>s of all AARs
Pattern ANDROID_ATTR = Pattern.compile(/(\s+)android:(\w+)\s*=\s*"([^"]*)"/)
def filterXml = { File f, String lib ->
    String s = f.getText("UTF-8"), o = s
    boolean values = f.parentFile.name.startsWith("values")
    // aapt2 macros (<macro name="m">value</macro>, used as @macro/m): substituted, as aapt2 does
    for (int depth = 0; depth < 5 && s.contains("@macro/"); depth++) {
        s = s.replaceAll(/@macro\/(\w+)/) { all, name ->
            if (!macros.containsKey(name)) throw new IllegalStateException("${f}: unknown ${all}")
            macros[name]
        }
    }
    if (values) {
        // aapt2-only syntax
        s = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        s = s.replaceAll(/<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%p?)\s*<\/dimen>/,   // fraction dimens
                '<item name="$1" type="dimen" format="fraction">$2</item>')
        s = s.replaceAll(/(?s)<(macro|overlayable|staging-public-group|public-group)\b.*?<\/\1>/) { all, tag ->
            if (tag != "macro") dropped << "${lib}: <${tag}> (aapt2 only)"
            ""
        }
        // style items naming framework attrs newer than API 29, or pointing at newer framework resources
        s = s.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*?(?:\/>|>(.*?)<\/item>)/) { all, attr, body ->
            if (!fwPublic.contains("attr/" + attr)) { dropped << "${lib}: ${f.parentFile.name}/${f.name} item android:${attr}"; return "" }
            if (body != null && body.trim().matches(/[@?]\*?android:.*/) && !fwKnownRef(body.trim())) {
                dropped << "${lib}: ${f.parentFile.name}/${f.name} item android:${attr}=${body.trim()}"; return ""
            }
            all
        }
        s = s.replaceAll(/(?s)<(\w+)\s+name="([\w.]+)"[^>]*?>\s*([@?]\*?android:[\w\/.]+)\s*<\/\1>/) { all, tag, n, ref ->
            if (!fwKnownRef(ref)) { dropped << "${lib}: ${f.parentFile.name}/${f.name} <${tag}> ${n}=${ref}"; return "" }
            all
        }
        // declare-styleable children naming framework attrs: aapt v1 takes a format="" on them for a
        // redefinition ("already defined"), so it goes; attrs newer than API 29 are dropped here and
        // put back into R.styleable (with their real ids) from the library's R.txt
        s = s.replaceAll(/<attr\b([^>]*?)\bname="android:(\w+)"([^>]*?)\/>/) { all, pre, attr, post ->
            if (!fwPublic.contains("attr/" + attr)) { dropped << "${lib}: styleable attr android:${attr} (restored in R)"; return "" }
            "<attr name=\"android:${attr}\"/>"
        }
    } else {
        // aapt2 resolves @id/x defined further down the file, aapt v1 only @+id/x
        s = s.replace('"@id/', '"@+id/')
        Matcher m = ANDROID_ATTR.matcher(s)
        StringBuffer sb = new StringBuffer()
        while (m.find()) {
            String attr = m.group(2), val = m.group(3)
            boolean ok = fwPublic.contains("attr/" + attr) && (!val.matches(/[@?]\*?android:.*/) || fwKnownRef(val))
            if (!ok) dropped << "${lib}: ${f.parentFile.name}/${f.name} android:${attr}=\"${val}\""
            m.appendReplacement(sb, ok ? Matcher.quoteReplacement(m.group(0)) : "")
        }
        m.appendTail(sb)
        s = sb.toString()
    }
    if (s != o) f.setText(s, "UTF-8")
}

resOut.deleteDir()
libs.each { l ->
    new File(l.dir, "res").listFiles()?.findAll { it.name.startsWith("values") }?.each { d ->
        d.listFiles().findAll { it.name.endsWith(".xml") }.each { vf ->
            (vf.getText("UTF-8") =~ /(?s)<macro\s+name="(\w+)"\s*>(.*?)<\/macro>/).each { all, n, v -> macros[n] = v.trim() }
        }
    }
}
def resDirs = []   // in aapt -S order after the app's: compile AARs, then test AARs
(libs.findAll { it.scope != "test" } + libs.findAll { it.scope == "test" }).each { l ->
    File src = new File(l.dir, "res")
    if (!src.directory || !src.listFiles()) return
    File dst = new File(resOut, "${l.artifact.groupId}-${l.artifact.artifactId}")
    // A folder for API 30+ (values-v31, color-v31...) that names framework symbols newer than API 29
    // is left out whole: aapt then uses the library's older variants, consistently (dropping single
    // items there leaves half-defined sets, e.g. Material's dynamic colours)
    def skipDirs = src.listFiles().findAll { d ->
        def v = (d.name =~ /-v(\d+)(?:$|-)/)
        v.find() && (v.group(1) as int) > 29 && d.listFiles().any { vf ->
            String t = vf.name.endsWith(".xml") ? vf.getText("UTF-8") : ""
            (t =~ /(?:name="|\s)android:(\w+)/).any { all, n -> !fwPublic.contains("attr/" + n) } ||
                    (t =~ /[@?]\*?android:[\w\/.]+/).any { !fwKnownRef(it) }
        }
    }*.name as Set
    skipDirs.each { dropped << "${l.artifact.artifactId}: res/${it}/ (whole folder, needs API > 29)" }
    src.eachFileRecurse { f ->
        if (!f.file || skipDirs.contains(f.parentFile.name)) return
        File d = new File(dst, src.toPath().relativize(f.toPath()).toString())
        d.parentFile.mkdirs()
        d.bytes = f.bytes
        if (d.name.endsWith(".xml")) filterXml(d, l.artifact.artifactId)
    }
    resDirs << dst
}

// ---------------------------------------------------------------- 2. merged manifest
def ANDROID = "http://schemas.android.com/apk/res/android"
def TOOLS = "http://schemas.android.com/tools"
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def parseXml = { String text -> dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8"))) }
def children = { Node n -> (0..<n.childNodes.length).collect { n.childNodes.item(it) }.findAll { it instanceof Element } }

def appDoc = parseXml(appManifest.getText("UTF-8"))
Element appRoot = appDoc.documentElement
String appPkg = appRoot.getAttribute("package") ?: props.getProperty("android.package")
Element appApp = children(appRoot).find { it.tagName == "application" }
if (appApp == null) { appApp = appDoc.createElement("application"); appRoot.appendChild(appApp) }
def keyOf = { Element e, String pkg ->
    String n = e.getAttributeNS(ANDROID, "name")
    if (n && pkg && e.tagName != "meta-data" && (n.startsWith(".") || !n.contains("."))) {  // class names; a meta-data name is a key
        n = n.startsWith(".") ? pkg + n : pkg + "." + n
        e.setAttributeNS(ANDROID, "android:name", n)
    }
    "${e.tagName}|${n}".toString()
}
def have = [:]
children(appRoot).each { have[keyOf(it, appPkg)] = it }
children(appApp).each { have[keyOf(it, appPkg)] = it }
libs.each { l ->
    File mf = new File(l.dir, "AndroidManifest.xml")
    if (!mf.file) return
    String text = mf.getText("UTF-8").replace('${applicationId}', appPkg)
    text = text.replaceAll(/\$\{(\w+)\}/) { all, k ->
        if (!placeholders.containsKey(k)) throw new IllegalStateException(
                "${l.artifact}: manifest placeholder \${${k}} needs a value: add ${k}=... to the " +
                "android.manifestPlaceholders property in pom.xml")
        placeholders[k]
    }
    def doc = parseXml(text)
    children(doc.documentElement).each { Element e ->
        if (e.tagName == "uses-sdk") return
        if (e.tagName == "application") {
            children(e).each { Element c ->
                String k = keyOf(c, l.pkg)
                Element old = have[k]
                if (old == null) {
                    Node imported = appDoc.importNode(c, true)
                    appApp.appendChild(imported); have[k] = imported
                } else {   // same component twice (androidx.startup's InitializationProvider): merge meta-data
                    def names = children(old).collect { it.getAttributeNS(ANDROID, "name") } as Set
                    children(c).findAll { !names.contains(it.getAttributeNS(ANDROID, "name")) }.each {
                        old.appendChild(appDoc.importNode(it, true))
                    }
                }
            }
            return
        }
        String k = keyOf(e, l.pkg)
        if (e.tagName == "queries" || !have.containsKey(k)) {
            Node imported = appDoc.importNode(e, true)
            appRoot.insertBefore(imported, appApp); have[k] = imported
        }
    }
}
// tools:* attributes mean nothing to aapt; framework attributes (and foreground service types) newer
// than API 29 are dropped
def fgsTypes29 = ["dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection", "manifest", "none"]
def cleanManifest
cleanManifest = { Element e ->
    def attrs = (0..<e.attributes.length).collect { e.attributes.item(it) }
    attrs.each { at ->
        if (at.namespaceURI == TOOLS || (at.prefix == "xmlns" && at.nodeValue == TOOLS)) {
            e.removeAttributeNode(at)
        } else if (at.namespaceURI == ANDROID && (!fwPublic.contains("attr/" + at.localName) ||
                (at.nodeValue.matches(/[@?]\*?android:.*/) && !fwKnownRef(at.nodeValue)) ||
                (at.localName == "foregroundServiceType" && !fgsTypes29.containsAll(at.nodeValue.split(/\|/) as List)))) {
            dropped << "manifest: <${e.tagName}> android:${at.localName}"
            e.removeAttributeNode(at)
        }
    }
    children(e).each { cleanManifest(it) }
}
cleanManifest(appRoot)
def dropBlank
dropBlank = { Node n ->
    (0..<n.childNodes.length).collect { n.childNodes.item(it) }.each {
        if (it.nodeType == Node.TEXT_NODE && !it.nodeValue.trim()) n.removeChild(it) else dropBlank(it)
    }
}
dropBlank(appRoot)
androidDir.mkdirs()
File mergedManifest = new File(androidDir, "AndroidManifest.xml")
def tf = TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(OutputKeys.INDENT, "yes")
mergedManifest.withOutputStream { tf.transform(new DOMSource(appDoc), new StreamResult(it)) }


// ---------------------------------------------------------------- 4. aapt link
File apk = new File(androidDir, "resources.ap_")
File aaptGen = new File(androidDir, "aapt-gen")
aaptGen.deleteDir(); aaptGen.mkdirs()
def cmd = [aapt, "package", "-f", "--auto-add-overlay", "--no-crunch",
           "-M", mergedManifest.path, "-I", frameworkRes.path, "-F", apk.path,
           "-m", "-J", aaptGen.path, "--output-text-symbols", androidDir.path]
if (appRes.directory) cmd += ["-S", appRes.path]
resDirs.each { cmd += ["-S", it.path] }
if (appAssets.directory) cmd += ["-A", appAssets.path]
new File(androidDir, "aapt-command.txt").text = cmd.join(" ").replace(" -", " \\\n  -") + "\n"
def (rc, out) = run(cmd)
// What the scan above cannot see (e.g. an enum value added after API 29, like
// windowLayoutInDisplayCutoutMode="always" in values-v30): a library's -v30+ folder that aapt
// rejects is left out and aapt runs again
for (int retry = 0; rc != 0 && retry < 20; retry++) {
    def bad = (out =~ /(?m)^(\S+?\/res\/[^\/]+\/([^\/]+-v(\d+)[^\/]*))\/[^\/:]+:\d+: error/)
            .collect { all, dir, name, v -> (v as int) > 29 && dir.startsWith(resOut.path) ? new File(dir) : null }
    if (bad.isEmpty() || bad.contains(null)) break
    bad.unique().each { d -> dropped << "${d.parentFile.name}: res/${d.name}/ (whole folder, aapt v1 rejects it)"; d.deleteDir() }
    (rc, out) = run(cmd)
}
new File(androidDir, "dropped-for-aapt.txt").text = dropped.unique().join("\n") + "\n"
if (dropped) log.info("android: ${dropped.unique().size()} things aapt v1 / API 29 cannot take were left out, " +
        "see target/android/dropped-for-aapt.txt")
if (rc != 0) throw new IllegalStateException("aapt failed (command in target/android/aapt-command.txt):\n${out}")

// ---------------------------------------------------------------- 5. R.java from the final ids
def parseRtxt = { File f ->
    def ints = [:].withDefault { [:] }   // type -> name -> value
    def arrays = [:]                     // styleable -> [ids]
    def idx = [:]                        // "Styleable_child" -> index
    f.eachLine { line ->
        def p = line.trim().split(/\s+/, 4)
        if (p.length < 4) return
        if (p[0] == "int[]") {
            arrays[p[2]] = p[3].replaceAll(/[{}\s]/, "").split(",").findAll { it }.collect { Long.decode(it).intValue() }
        } else if (p[1] == "styleable") {
            idx[p[2]] = Integer.parseInt(p[3])
        } else {
            ints[p[1]][p[2]] = p[3]
        }
    }
    // children of each styleable: the longest styleable name that prefixes the index name
    def names = arrays.keySet().sort { -it.length() }
    def kids = [:].withDefault { [] }    // styleable -> [[child, libId]]
    idx.each { k, i ->
        String s = names.find { k.startsWith(it + "_") }
        if (s != null && i < arrays[s].size()) kids[s] << [k.substring(s.length() + 1), arrays[s][i]]
    }
    [ints: ints, arrays: arrays, kids: kids]
}
def finalR = parseRtxt(new File(androidDir, "R.txt"))
def missing = [] as Set
def attrId = { String child, int libId ->
    if ((libId >>> 24) == 0x01) return libId               // framework attr: public ids never change
    String v = finalR.ints["attr"][child]
    if (v == null) { missing << "attr/${child}"; return libId }
    Long.decode(v).intValue()
}
def writeR = { String pkg, def sym, File outRoot ->
    def sb = new StringBuilder()
    sb << "/* Generated by tools/android-build.groovy from aapt's R.txt. Do not edit. */\n"
    sb << "package ${pkg};\n\npublic final class R {\n    private R() {}\n"
    def types = (sym.ints.keySet() + (sym.kids ? ["styleable"] : [])) as TreeSet
    types.each { type ->
        sb << "    public static final class ${type} {\n        private ${type}() {}\n"
        sym.ints[type]?.sort()?.each { name, libVal ->
            String v = finalR.ints[type][name]
            if (v == null) { missing << "${type}/${name}"; v = libVal }
            sb << "        public static final int ${name} = ${v};\n"
        }
        if (type == "styleable") {
            sym.kids.sort().each { s, ch ->
                def sorted = ch.collect { c, libId -> [c, attrId(c, libId)] }
                        .sort { x, y -> Integer.compareUnsigned(x[1], y[1]) }
                sb << "        public static final int[] ${s} = { " +
                        sorted.collect { String.format("0x%08x", it[1]) }.join(", ") + " };\n"
                sorted.eachWithIndex { c, i -> sb << "        public static final int ${s}_${c[0]} = ${i};\n" }
            }
        }
        sb << "    }\n"
    }
    sb << "}\n"
    File f = new File(outRoot, pkg.replace('.', '/') + "/R.java")
    f.parentFile.mkdirs()
    f.text = sb.toString()
}
rMain.deleteDir(); rTest.deleteDir()
// app R: all symbols; styleables get back the framework attrs dropped for aapt, from the AARs' R.txt
def appSym = finalR
def libSyms = [:]
libs.each { l ->
    File rt = new File(l.dir, "R.txt")
    if (l.pkg && rt.file) libSyms[l] = parseRtxt(rt)
}
def appKids = [:]
finalR.kids.each { s, ch -> appKids[s] = new ArrayList(ch) }
libSyms.values().each { sym ->
    sym.kids.each { s, ch ->
        if (!appKids.containsKey(s)) return
        def have2 = appKids[s].collect { it[0] } as Set
        ch.findAll { c, id -> (id >>> 24) == 0x01 && !have2.contains(c) }.each { appKids[s] << it }
    }
}
writeR(appPkg, [ints: finalR.ints, kids: appKids], rMain)
def done = [appPkg] as Set
// packages of former library modules whose code still says R.x (aapt's --extra-packages, final ids)
props.getProperty("android.extraRPackages", "").split(/[,\s]+/).findAll { it && !done.contains(it) }.each { p ->
    writeR(p, [ints: finalR.ints, kids: appKids], rMain)
    done << p
}
libs.each { l ->
    if (!l.pkg || done.contains(l.pkg)) return
    def sym = libSyms[l]
    if (sym != null && !sym.ints && !sym.kids) return         // empty R.txt: the library has no R
    if (sym == null) {
        if (!new File(l.dir, "res").directory) return       // no resources, no R
        sym = [ints: finalR.ints, kids: appKids]           // AAR without R.txt: full R
    }
    done << l.pkg
    writeR(l.pkg, sym, l.scope == "test" ? rTest : rMain)
}
// AARs built with transitive R classes (AppAuth) list resources of library versions other than the
// ones linked here; their R keeps the AAR's value for those, which nothing at run time resolves.
new File(androidDir, "r-symbols-not-linked.txt").text = missing.sort().join("\n") + "\n"
if (missing) log.info("android: ${missing.size()} symbols named in AAR R.txt files are not in the linked " +
        "table, see target/android/r-symbols-not-linked.txt")

// ---------------------------------------------------------------- 6. view binding
// What the Android Gradle plugin generates with viewBinding = true: one class per layout,
// fields for views with an id (camelCase), inflate()/bind() through ViewBindings.findChildViewById.
// Layouts whose root is <layout> are data binding layouts and are not handled here.
def camel = { String id -> id.split("_").findAll { it }.withIndex().collect { w, i -> i == 0 ? w : w.capitalize() }.join("") }
def typeOf = { Element e ->
    String tag = e.tagName
    if (tag == "view") return e.getAttribute("class")
    if (tag.contains(".")) return tag
    if (tag in ["View", "ViewGroup", "ViewStub", "TextureView", "SurfaceView"]) return "android.view." + tag
    if (tag == "WebView") return "android.webkit.WebView"
    if (tag in ["fragment", "merge"]) return "android.view.View"
    "android.widget." + tag
}
def layouts = [:].withDefault { [] }   // name -> [documents of every configuration]
appRes.listFiles()?.findAll { it.directory && it.name.startsWith("layout") }?.each { d ->
    d.listFiles().findAll { it.name.endsWith(".xml") }.each { layouts[it.name - ".xml"] << parseXml(it.getText("UTF-8")) }
}
int bindings = 0
def bindingPkgs = props.getProperty("android.viewBindingPackages", "${appPkg}.databinding").split(/[,\s]+/).findAll { it }
layouts.each { name, docs ->
    def roots = docs.collect { it.documentElement }
    if (roots.any { it.tagName == "layout" || it.getAttributeNS(TOOLS, "viewBindingIgnore") == "true" }) return
    def views = [:]   // id -> [type, count, includeLayout]
    def walk
    walk = { Element e ->
        String id = e.getAttributeNS(ANDROID, "id")
        def m = id =~ /^@\+?id\/(\w+)$/
        if (m.find() && e != e.ownerDocument.documentElement) {
            String inc = e.tagName == "include" ? (e.getAttribute("layout") - "@layout/") : null
            String ty = inc ? null : typeOf(e)
            def old = views[m.group(1)]
            views[m.group(1)] = old == null ? [ty, 1, inc] : [old[0] == ty ? ty : "android.view.View", old[1] + 1, inc]
        }
        children(e).each { walk(it) }
    }
    roots.each { walk(it) }
    String rootType = roots.collect { typeOf(it) }.unique().size() == 1 ? typeOf(roots[0]) : "android.view.View"
    boolean merge = roots[0].tagName == "merge"
    String cls = name.split("_").collect { it.capitalize() }.join("") + "Binding"
    def fields = views.collect { id, v ->
        String bt = v[2] ? appPkg + ".databinding." + v[2].split("_").collect { it.capitalize() }.join("") + "Binding" : v[0]
        [id: id, name: camel(id), type: bt, include: v[2] != null, nullable: v[1] < docs.size()]
    }
    def sb = new StringBuilder()
    sb << "/* Generated by tools/android-build.groovy (view binding). Do not edit. */\n"
    sb << "package ${appPkg}.databinding;\n\n"
    sb << "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
    sb << "import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\n"
    sb << "import androidx.viewbinding.ViewBinding;\nimport androidx.viewbinding.ViewBindings;\nimport ${appPkg}.R;\n\n"
    sb << "public final class ${cls} implements ViewBinding {\n"
    sb << "  @NonNull private final ${rootType} rootView;\n"
    fields.each { f -> sb << "  ${f.nullable ? '@Nullable' : '@NonNull'} public final ${f.type} ${f.name};\n" }
    sb << "\n  private ${cls}(@NonNull ${rootType} rootView" + fields.collect { ", ${it.type} ${it.name}" }.join("") + ") {\n"
    sb << "    this.rootView = rootView;\n"
    fields.each { f -> sb << "    this.${f.name} = ${f.name};\n" }
    sb << "  }\n\n  @Override @NonNull public ${rootType} getRoot() { return rootView; }\n\n"
    if (merge) {
        sb << "  @NonNull public static ${cls} inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {\n"
        sb << "    inflater.inflate(R.layout.${name}, parent);\n    return bind(parent);\n  }\n\n"
    } else {
        sb << "  @NonNull public static ${cls} inflate(@NonNull LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n"
        sb << "  @NonNull public static ${cls} inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n"
        sb << "    View root = inflater.inflate(R.layout.${name}, parent, false);\n"
        sb << "    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n"
    }
    sb << "  @NonNull public static ${cls} bind(@NonNull View rootView) {\n    int id;\n    missingId: {\n"
    fields.each { f ->
        if (f.include) {
            sb << "      id = R.id.${f.id};\n      View ${f.name}View = ViewBindings.findChildViewById(rootView, id);\n"
            sb << (f.nullable ? "      ${f.type} ${f.name} = ${f.name}View == null ? null : ${f.type}.bind(${f.name}View);\n"
                              : "      if (${f.name}View == null) break missingId;\n      ${f.type} ${f.name} = ${f.type}.bind(${f.name}View);\n")
        } else {
            sb << "      id = R.id.${f.id};\n      ${f.type} ${f.name} = ViewBindings.findChildViewById(rootView, id);\n"
            if (!f.nullable) sb << "      if (${f.name} == null) break missingId;\n"
        }
    }
    sb << "      return new ${cls}((${rootType}) rootView" + fields.collect { ", ${it.name}" }.join("") + ");\n    }\n"
    sb << "    String missingId = rootView.getResources().getResourceName(id);\n"
    sb << "    throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));\n  }\n}\n"
    // the same class in every package the code imports bindings from (android.viewBindingPackages)
    bindingPkgs.each { bp ->
        File f = new File(rMain, "${bp.replace('.', '/')}/${cls}.java")
        f.parentFile.mkdirs()
        f.text = sb.toString().replace("package ${appPkg}.databinding;", "package ${bp};")
                .replace("${appPkg}.databinding.", "${bp}.")
        bindings++
    }
}

project.addCompileSourceRoot(rMain.path)
if (rTest.directory) project.addTestCompileSourceRoot(rTest.path)
// stubs/: replacements for outside libraries go with the app, the NAS stand-in and the host with the tests
File stubsLib = new File(basedir, "stubs/lib")
if (stubsLib.directory) project.addCompileSourceRoot(stubsLib.path)
["stubs/nas", "stubs/host"].collect { new File(basedir, it) }.findAll { it.directory }.each { project.addTestCompileSourceRoot(it.path) }

// ---------------------------------------------------------------- 7. Robolectric build-system config
File cfg = new File(project.build.testOutputDirectory, "com/android/tools/test_config.properties")
cfg.parentFile.mkdirs()
cfg.text = """# written by tools/android-build.groovy: read by Robolectric (binary resources mode)
android_merged_manifest=${mergedManifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
log.info("android: linked ${resDirs.size()} AAR res folders, R for ${done.size()} packages, " +
        "${bindings} view binding classes, " +
        "in ${System.currentTimeMillis() - t0} ms")
