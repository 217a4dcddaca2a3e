# The resource step, run by Maven in generate-sources (see pom.xml) from the project root after
# maven-dependency-plugin copied the AAR dependencies to target/aar.
# 0. copies src/main/java, less the sources on pom.xml's exclusion list (argv[1]), to target/src-main
# 1. unpacks each AAR, puts its classes.jar (and libs/*.jar) into target/classes
# 2. rewrites the AARs' res dirs into aapt1 syntax (fixres.py)
# 3. runs Debian's aapt against the API 29 framework-res.apk -> one R.java + target/resources.ap_
# 4. writes a thin R class for every other R package (AAR packages and the project's own), so all share one set of ids
# 5. writes com/android/tools/test_config.properties for Robolectric's binary resource mode
import os, re, sys, glob, zipfile, subprocess, shutil, fnmatch
T = 'target'; AAR = T + '/aar'; X = T + '/aar-x'; FIX = T + '/aar-res'; GEN = T + '/generated-sources/r'; CLS = T + '/classes'
SRC = T + '/src-main'
APP_PKG = 'cutewallpapersstudio.auto.background.eraser'
# the R packages that the project's files import, or use from their own package
OWN_R_PKGS = ['com.solvenor.catcamera', 'com.lanbenix.billing', 'res', 'resources', 'base.photo.app',
              'com.darsh.multipleimageselect', 'com.melvirex.notify', 'com.xiaopo.flying.sticker']

excluded = (sys.argv[1] if len(sys.argv) > 1 else '').split()
def is_excluded(rel):
    return any(fnmatch.fnmatch(rel, p) or (p.endswith('/**') and rel.startswith(p[:-2])) for p in excluded)
shutil.rmtree(SRC, ignore_errors=True)
for root, _, files in os.walk('src/main/java'):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), 'src/main/java')
        if not is_excluded(rel):
            os.makedirs(os.path.dirname(os.path.join(SRC, rel)), exist_ok=True)
            shutil.copy2(os.path.join(root, f), os.path.join(SRC, rel))

os.makedirs(CLS, exist_ok=True)
resdirs, pkgs = [], list(OWN_R_PKGS)
for a in sorted(glob.glob(AAR + '/*.aar')):
    d = X + '/' + os.path.basename(a)[:-4]
    if not os.path.isdir(d): zipfile.ZipFile(a).extractall(d)
    for j in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
        if os.path.exists(j): zipfile.ZipFile(j).extractall(CLS)
    if os.path.isdir(d + '/res') and os.listdir(d + '/res'): resdirs.append(d + '/res')
    if os.path.exists(d + '/AndroidManifest.xml'):
        m = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read())
        if m: pkgs.append(m.group(1))
subprocess.check_call([sys.executable, os.path.join(os.path.dirname(__file__), 'fixres.py'), FIX] + resdirs)
shutil.rmtree(GEN, ignore_errors=True); os.makedirs(GEN)
cmd = ['aapt', 'package', '-f', '-m', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for f in sorted(os.listdir(FIX)): cmd += ['-S', FIX + '/' + f]
if os.path.isdir('src/main/assets'): cmd += ['-A', 'src/main/assets']
cmd += ['--auto-add-overlay', '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', GEN, '-F', T + '/resources.ap_']
subprocess.check_call(cmd)
rp = GEN + '/' + APP_PKG.replace('.', '/') + '/R.java'
src = re.sub(r'/\*.*?\*/', '', open(rp).read(), flags=re.S).replace('public static final class', 'public static class')
# the API 29 framework has no android:lStar; androidx.core reads ColorStateListItem_android_lStar: alias it to its own lStar
m = re.search(r'ColorStateListItem_lStar\s*=\s*(\d+)', src)
if m and 'ColorStateListItem_android_lStar' not in src:
    src = src.replace('public static class styleable {', 'public static class styleable {\n public static final int ColorStateListItem_android_lStar=%s;' % m.group(1))
open(rp, 'w').write(src)
kinds = re.findall(r'public static class (\w+) \{', src)
for p in sorted(set(pkgs) - {APP_PKG}):
    d = GEN + '/' + p.replace('.', '/'); os.makedirs(d, exist_ok=True)
    body = ''.join('  public static final class %s extends %s.R.%s {}\n' % (k, APP_PKG, k) for k in kinds)
    open(d + '/R.java', 'w').write('package %s;\npublic final class R {\n%s}\n' % (p, body))
os.makedirs(CLS + '/com/android/tools', exist_ok=True)
open(CLS + '/com/android/tools/test_config.properties', 'w').write(
    'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' % (
        os.path.abspath(T + '/resources.ap_'), os.path.abspath('src/main/AndroidManifest.xml'), APP_PKG))
