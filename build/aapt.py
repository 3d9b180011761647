"""Build step: packages src/main/res with the AARs' res through Debian's aapt 1.

Writes target/resources.ap_ (read by Robolectric), R classes for each AAR package into
target/generated-sources/r, and fails when aapt gives an app resource another id than the
committed R.java does (public.xml pins them).
Usage: aapt.py <unpacked aar dir> <framework-res.apk> <target dir>
"""
import glob, os, re, shutil, subprocess, sys

aar_dir, framework, target = sys.argv[1:4]
app_r = 'src/main/java/com/braririo/app/R.java'
res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(aar_dir, '*', ''))):
    manifest = os.path.join(aar, 'AndroidManifest.xml')
    if not os.path.isfile(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    if os.path.isdir(os.path.join(aar, 'res')):
        res_dirs.append(os.path.join(aar, 'res'))
        packages.append(package)

out = os.path.join(target, 'generated-sources', 'r-aapt')
shutil.rmtree(out, ignore_errors=True)
os.makedirs(out)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-I', framework, '-J', out, '--extra-packages', ':'.join(sorted(set(packages))),
        '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)


def values(path):
    found, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind:
            found[(kind, m.group(1))] = int(m.group(2), 0)
    return found


made = values(os.path.join(out, 'com', 'braririo', 'app', 'R.java'))
wrong = [f'R.{k}.{n}: R.java {v}, aapt {made[(k, n)]}'
         for (k, n), v in values(app_r).items() if (k, n) in made and made[(k, n)] != v]
if wrong:
    sys.exit('aapt ids differ from the committed R.java:\n' + '\n'.join(wrong))

r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(r_dir, ignore_errors=True)
for path in glob.glob(os.path.join(out, '**', 'R.java'), recursive=True):
    rel = os.path.relpath(path, out)
    if rel != os.path.join('com', 'braririo', 'app', 'R.java'):
        os.makedirs(os.path.dirname(os.path.join(r_dir, rel)), exist_ok=True)
        shutil.copy(path, os.path.join(r_dir, rel))
