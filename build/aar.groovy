// Runs in generate-sources (gmavenplus): Maven never puts an .aar on a class path, so each AAR is
// unpacked to target/aar/<group>-<artifact>/ and its classes.jar (and libs/*.jar) take its place.
// Then Debian's aapt makes R for the app and the libraries from src/main/res and the AARs' res, and
// Robolectric's test_config.properties points at the packaged resources.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def frameworkRes = project.properties['framework.res']

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def unzip = { File zip, File dest ->
    def z = new ZipFile(zip)
    z.entries().each { e ->
        def n = e.name
        if (e.directory || !(n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml'
                || n.startsWith('res/') || n.startsWith('assets/') || (n.startsWith('libs/') && n.endsWith('.jar')))) return
        def f = new File(dest, n)
        f.parentFile.mkdirs()
        f.withOutputStream { o -> o << z.getInputStream(e) }
    }
    z.close()
}

// The framework's attr names, to know which android: attrs Debian's API-29 framework-res has
def attrsFile = new File(target, 'framework-attrs.txt')
if (!attrsFile.exists()) {
    target.mkdirs()
    def out = ['aapt', 'dump', 'resources', frameworkRes].execute().text
    attrsFile.text = out.readLines().findResults { l ->
        def m = l =~ /spec resource 0x\S+ android:attr\/(\w+)/
        m.find() ? m.group(1) : null
    }.join('\n')
}
def frameworkAttrs = attrsFile.readLines() as Set

// aapt 1 rejects AAPT2-era XML: rewrite the unpacked libraries' res (never the app's own)
def rewriteRes = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.getText('UTF-8')
        def o = t
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<attr ([^>]*?)name="android:(\w+)"([^>]*?)(\/?)>/) { all, pre, name, rest, close ->
                def attrs = (pre + ' ' + rest).trim()
                if (frameworkAttrs.contains(name)) "<attr name=\"android:${name}\" ${attrs.replaceAll(/format="[^"]*"/, '')}${close}>"
                else "<attr name=\"android_${name}\" ${attrs.contains('format=') ? attrs : 'format="reference|float|dimension|color|string|integer|boolean"'}${close}>"
            }
        } else {
            t = t.replaceAll(/"@id\/(?!android:)/, '"@+id/')
        }
        if (t != o) f.setText(t, 'UTF-8')
    }
}

def artifacts = new LinkedHashSet(project.artifacts)
def extra = []
def resDirs = []
def packages = []
artifacts.each { a ->
    if (a.type != 'aar') return
    def dest = new File(aarDir, "${a.groupId}-${a.artifactId}")
    def stamp = new File(dest, '.version')
    if (!stamp.exists() || stamp.text != a.version) {
        dest.deleteDir()
        dest.mkdirs()
        unzip(a.file, dest)
        def res = new File(dest, 'res')
        if (res.exists()) rewriteRes(res)
        stamp.text = a.version
    }
    def classes = new File(dest, 'classes.jar')
    if (!classes.exists()) {
        // an AAR with no code still needs a jar to stand in the class path
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def libs = new File(dest, 'libs')
    if (libs.exists()) libs.eachFileMatch(~/.*\.jar/) { j ->
        def la = new DefaultArtifact(a.groupId, a.artifactId + '-' + j.name - '.jar', a.version, a.scope, 'jar', null, jarHandler)
        la.file = j
        extra << la
    }
    def res = new File(dest, 'res')
    def rtxt = new File(dest, 'R.txt')
    if (res.exists() && res.list().length > 0 && a.scope != 'test') resDirs << res
    if (rtxt.exists() && rtxt.length() > 0) {
        def pkg = (new File(dest, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
        if (a.scope != 'test') packages << pkg
    }
}
artifacts.addAll(extra)
project.resolvedArtifacts = artifacts

// R for the app and each library package
def gen = new File(target, 'generated-sources/aapt')
def apk = new File(target, 'resources.ap_')
def assets = new File(target, 'merged-assets')
assets.mkdirs()
new File(target, 'tmp').mkdirs() // java.io.tmpdir of the tests
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def inputs = [manifest] + resDirs + [appRes]
def newest = inputs.collect { d -> d.isDirectory() ? (d.listFiles().length ? walkNewest(d) : 0L) : d.lastModified() }.max()
if (!apk.exists() || !gen.exists() || apk.lastModified() < newest) {
    gen.deleteDir()
    gen.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', frameworkRes, '-J', gen.path, '-F', apk.path,
               '-S', appRes.path]
    resDirs.each { cmd += ['-S', it.path] }
    cmd += ['-A', assets.path, '--extra-packages', packages.unique().join(':')]
    def p = cmd.execute()
    def err = new StringBuffer()
    p.consumeProcessErrorStream(err)
    p.inputStream.eachLine { }
    if (p.waitFor() != 0) {
        apk.delete()
        throw new RuntimeException('aapt failed:\n' + err)
    }
}
project.addCompileSourceRoot(gen.path)

// Robolectric finds the binary resources through this file on the test class path
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_merged_assets=${assets.absolutePath}
android_custom_package=com.solnevel.lojagasdistribuidor
"""

long walkNewest(File d) {
    long m = d.lastModified()
    d.eachFileRecurse { f -> if (f.lastModified() > m) m = f.lastModified() }
    m
}
