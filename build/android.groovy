// Android build steps that Maven lacks, run in generate-sources by gmavenplus:
// 1. each resolved AAR is unpacked under target/aars and its classes.jar put on the class paths;
// 2. jars whose Kotlin module files are newer than the compiler reads get a copy without them;
// 3. Debian's aapt makes R (app and library packages) and target/resources.ap_ from src/main/res and the AARs' res;
// 4. Robolectric's test_config.properties is written for the tests.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry

def target = new File(project.build.directory)
def base = project.basedir
def aarRoot = new File(target, 'aars')
def resDirs = []
def packages = new LinkedHashSet()

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zf.getInputStream(e) }
            }
        }
    }
}

// Kotlin 1.7 fails on module metadata of 1.9 or newer: strip such module files from a copy of the jar.
def newKotlinModule = { ZipFile zf ->
    zf.entries().findAll { it.name.startsWith('META-INF/') && it.name.endsWith('.kotlin_module') }.any { e ->
        def data = new DataInputStream(zf.getInputStream(e))
        int n = data.readInt()
        def v = (0..<n).collect { data.readInt() }
        v.size() >= 2 && (v[0] > 1 || (v[0] == 1 && v[1] >= 9))
    }
}
def withoutKotlinModules = { File jar, File out ->
    if (out.exists()) return out
    boolean strip = new ZipFile(jar).withCloseable { newKotlinModule(it) }
    if (!strip) return jar
    out.parentFile.mkdirs()
    new ZipFile(jar).withCloseable { zf ->
        new ZipOutputStream(new FileOutputStream(out)).withCloseable { zos ->
            zf.entries().each { e ->
                if (e.name.endsWith('.kotlin_module')) return
                zos.putNextEntry(new ZipEntry(e.name))
                if (!e.directory) zos << zf.getInputStream(e)
                zos.closeEntry()
            }
        }
    }
    out
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

project.artifacts.each { a ->
    if (a.type == 'aar') {
        def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
        if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) {
            // resource-only AARs: an empty jar keeps the class path valid
            new ZipOutputStream(new FileOutputStream(classes)).close()
        }
        a.file = withoutKotlinModules(classes, new File(dir, 'classes-stripped.jar'))
        a.artifactHandler = handler
        def res = new File(dir, 'res')
        if (res.directory && res.list().length > 0) resDirs << stageRes(res, new File(dir, 'res-staged'))
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        if (pkg) packages << pkg
    } else if (a.file?.name?.endsWith('.jar') && a.artifactId != 'android-all') {
        a.file = withoutKotlinModules(a.file, new File(target, "stripped/${a.artifactId}-${a.version}.jar"))
    }
}

// aapt 1 reads older syntax only; the AARs' resources are fixed on staged copies.
File stageRes(File res, File staged) {
    def done = new File(staged.parentFile, staged.name + '.done')
    if (done.exists()) return staged
    staged.deleteDir()
    res.eachFileRecurse { f ->
        if (f.directory) return
        def out = new File(staged, res.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) {
            def text = f.getText('UTF-8')
            def values = f.parentFile.name.startsWith('values')
            if (values) {
                text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                text = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                text = text.replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
            } else {
                text = text.replaceAll(/"@id\/([^"]+)"/, '"@+id/$1"')
            }
            out.setText(text, 'UTF-8')
        } else {
            out.bytes = f.bytes
        }
    }
    done.text = ''
    staged
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', project.properties['framework.res'],
           '-J', rDir.path, '-F', apk.path, '-S', session.userProperties['app.res'] ?: project.properties['app.res']]
def assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.path]
resDirs.each { cmd += ['-S', it.path] }
packages.remove(project.properties['app.package'])
if (packages) cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${project.properties['app.package']}
android_merged_assets=${new File(base, 'src/main/assets').absolutePath}
"""
