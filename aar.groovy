// Lumo Player's build step, adapted from shared/android-build. Run by gmavenplus-plugin (phase initialize). Maven cannot use AARs, and the POMs of Android
// libraries name many AARs without <type>aar</type> and pin siblings with exact ranges. So:
//  1. every aar-typed artifact Maven resolved (the <type>aar</type> dependencies of the pom, each with
//     exclusions */*, plus AARs that jar libraries bring, e.g. androidx.test:monitor) is a root;
//  2. their POM closure is walked with Maven's own descriptor reader, highest version wins (as in
//     Gradle); a version in <dependencyManagement> wins over everything;
//  3. each AAR is unpacked to target/aars/<group>/<artifact>/, its classes.jar (and libs/*.jar)
//     become jar artifacts of the project, so every plugin (kapt, kotlinc, javac, surefire) sees them;
//  4. aapt compiles app res + all AAR res into target/<finalName>.ap_ and R.java for the app and
//     every library package; target/generated-test-resources/aapt/com/android/tools/test_config.properties
//     tells Robolectric where the manifest and the resource apk are
//     (4.18.1 reads only android_merged_manifest, android_resource_apk, android_custom_package).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Resource
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def repoSystem = session.container.lookup(RepositorySystem)
def rss = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def t0 = System.currentTimeMillis()

def forced = [:]
project.dependencyManagement?.dependencies?.each { forced["${it.groupId}:${it.artifactId}".toString()] = it.version }
def clean = { String v -> v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() }
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }

// ---- 1+2: closure of the AAR roots
def roots = project.artifacts.findAll { it.type == 'aar' }.collect { [it.groupId, it.artifactId, it.version, it.scope] }
def descCache = [:]
def depsOf = { String g, String a, String v ->
    descCache.computeIfAbsent("$g:$a:$v".toString()) {
        def res = repoSystem.readArtifactDescriptor(rss, new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', v), repos, null))
        res.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] && !it.artifact.classifier }
                        .collect { [it.artifact.groupId, it.artifact.artifactId, clean(it.artifact.version)] }
    }
}
def versions = [:]
def queue = new ArrayDeque(roots)
while (queue) {
    def (g, a, v) = queue.poll(); def k = "$g:$a".toString()
    v = forced[k] ?: v
    if (versions[k] && !newer(v, versions[k])) continue
    versions[k] = v
    depsOf(g, a, v).each { queue << it }
}
def scopes = [:]                                   // second walk: only through the chosen versions
queue = new ArrayDeque(roots.collect { [it[0], it[1], it[3]] })
while (queue) {
    def (g, a, s) = queue.poll(); def k = "$g:$a".toString()
    s = (s == 'test') ? 'test' : 'compile'
    if (scopes[k] == 'compile' || scopes[k] == s) continue
    scopes[k] = s
    depsOf(g, a, versions[k]).each { queue << [it[0], it[1], s] }
}

// ---- 3: files; drop Maven's own copy of an artifact when the closure has it newer
def kept = new LinkedHashSet(project.artifacts.findAll { it.type != 'aar' })
def byKey = kept.findAll { !it.classifier }.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it] }
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true; handler.language = 'java'
def added = []; def aarDirs = []
def localPath = { AetherArtifact art -> new File(rss.localRepository.basedir, rss.localRepositoryManager.getPathForLocalArtifact(art)) }
scopes.each { String k, String scope ->
    def (g, a) = k.split(':'); def v = versions[k]
    def mvn = byKey[k]
    if (mvn) {
        if (!newer(v, mvn.version)) { if (scope == 'compile' && mvn.scope == 'test') mvn.scope = 'compile'; return }
        kept.remove(mvn)
    }
    def pom = localPath(new AetherArtifact(g, a, 'pom', v))
    def packaging = (pom.text =~ /<packaging>([^<]+)<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'pom') return
    def file
    for (ext in (packaging == 'aar' ? ['aar', 'jar'] : ['jar', 'aar'])) {
        try { file = repoSystem.resolveArtifact(rss, new ArtifactRequest(new AetherArtifact(g, a, ext, v), repos, null)).artifact.file; break }
        catch (Exception e) { if (ext == 'jar' && packaging != 'aar') throw e }
    }
    def jars = [file]
    if (file.name.endsWith('.aar')) {
        def dir = new File(target, "aars/$g/$a"); def stamp = new File(dir, '.version')
        if (!stamp.exists() || stamp.text != v) {
            dir.deleteDir(); dir.mkdirs()
            new ZipFile(file).withCloseable { zip ->
                zip.entries().findAll { !it.directory && (it.name ==~ /classes\.jar|libs\/.*\.jar|res\/.*|assets\/.*|AndroidManifest\.xml|R\.txt/) }.each { e ->
                    def out = new File(dir, e.name); out.parentFile.mkdirs(); out.bytes = zip.getInputStream(e).bytes
                }
            }
            stamp.text = v
        }
        if (scope == 'compile') aarDirs << dir
        jars = ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])).findAll { it.isFile() }
    }
    jars.eachWithIndex { File f, int i ->
        def art = new org.apache.maven.artifact.DefaultArtifact(g, i == 0 ? a : "$a-${f.name}", v, scope, 'jar', null, handler)
        art.file = f; added << art
    }
}
kept.addAll(added)
new File(target, 'android-closure.txt').text = scopes.collect { k, s -> "$k:${versions[k]}:$s" }.sort().join('\n') + '\n'
project.setResolvedArtifacts(kept)
new File(target, 'classpath-artifacts.txt').text = project.artifacts.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope} ${it.file?.name}" }.sort().join('\n') + '\n'
log.info("aar.groovy: ${scopes.size()} Android artifacts (${aarDirs.size()} main AARs), ${added.size()} jars added to the class paths")

// ---- 4: aapt over app res + every main AAR's res
def fw = project.properties['aapt.framework']
def gen = new File(target, 'generated-sources/aapt'); gen.mkdirs()
def apk = new File(target, "${project.build.finalName}.ap_")
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def resDirs = [new File(project.basedir, 'src/main/res')]
def pkgs = new LinkedHashSet()
def appPkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
aarDirs.each { File dir ->
    def m = new File(dir, 'AndroidManifest.xml')
    def pkg = m.exists() ? (m.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    def res = new File(dir, 'res'); def rtxt = new File(dir, 'R.txt')
    boolean hasRes = res.isDirectory() && res.list().length > 0
    if (pkg && pkg != appPkg && (hasRes || (rtxt.exists() && rtxt.length() > 0))) pkgs << pkg
    if (!hasRes) return
    // aapt (Android 10) predates two things AARs now hold: <id name=".."/> (aapt wants
    // <item type="id" name=".."/>) and android:lStar (API 31; framework-res.apk is API 29): rewrite a copy
    def bad = res.listFiles().findAll { it.isDirectory() }.collectMany { it.listFiles().toList() }
                 .findAll { it.name.endsWith('.xml') && (it.text.contains('android:lStar') || it.text.contains('<id ')) }
    if (bad) {
        def copy = new File(target, "aar-res/${dir.parentFile.name}/${dir.name}/res")
        copy.deleteDir()
        res.eachFileRecurse { f ->
            if (f.isFile()) {
                def out = new File(copy, res.toPath().relativize(f.toPath()).toString()); out.parentFile.mkdirs()
                if (f in bad) out.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                                                 .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                                                 .replaceAll(/\s*<item name="android:lStar">[^<]*<\/item>/, '')
                                                 .replaceAll(/\s+android:lStar="[^"]*"/, '')
                else out.bytes = f.bytes
            }
        }
        res = copy
    }
    resDirs << res
}
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', fw, '-J', gen.path, '-F', apk.path]
resDirs.findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
if (pkgs) cmd += ['--extra-packages', pkgs.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out\ncommand: ${cmd.join(' ')}")
// androidx.core's code reads R.styleable.ColorStateListItem_android_lStar: alias it to the app:lStar slot
gen.eachFileRecurse { f ->
    if (f.name == 'R.java' && f.text.contains('ColorStateListItem_lStar') && !f.text.contains('ColorStateListItem_android_lStar'))
        f.text = f.text.replaceFirst(/(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)/,
                                     '$1\n        public static final int ColorStateListItem_android_lStar = $2;')
}
project.addCompileSourceRoot(gen.path)
// stubs/: stand-ins for what can't be had here (see README), compiled with the app
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)

def cfgDir = new File(target, 'generated-test-resources/aapt')
def cfg = new File(cfgDir, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=${appPkg}
"""
def r = new Resource(); r.directory = cfgDir.path; project.addTestResource(r)
log.info("aar.groovy: aapt linked ${resDirs.size()} res dirs, ${pkgs.size()} library R classes, in ${System.currentTimeMillis() - t0} ms")
