#!/usr/bin/env python3
"""Unpacks the AARs Maven copied to target/aars and builds the app's resources with aapt.

Usage: prepare.py <target dir> <app src/main dir>. Writes, under the target dir:
  classes/         every AAR's classes.jar and libs/*.jar, merged (this module's class path),
                   plus com/android/tools/test_config.properties for Robolectric
  test-libs/       classes.jar of the test-only AARs (target/test-aars)
  resources.ap_    the app's and every AAR's resources, compiled by aapt
  gen/             R.java of every library package (the app's own R stays the committed one)
Skips the work when nothing changed since the last run.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, app = (os.path.abspath(a) for a in sys.argv[1:3])
aars = os.path.join(target, "aars")
stamp = os.path.join(target, "prepare.stamp")
manifest = os.path.join(app, "AndroidManifest.xml")
app_res = os.path.join(app, "res")


def files(*roots):
    for root in roots:
        if os.path.isfile(root):
            yield root
        for d, _, names in os.walk(root):
            for n in names:
                yield os.path.join(d, n)


inputs = list(files(os.path.join(target, "aars"), os.path.join(target, "test-aars"),
                    os.path.join(target, "framework"), manifest, app_res, __file__))
if os.path.exists(stamp) and all(os.path.getmtime(f) <= os.path.getmtime(stamp) for f in inputs):
    sys.exit(0)

classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)


def merge_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for e in z.infolist():
            n = e.filename
            if n.endswith("/") or n.endswith("module-info.class") or n.upper().startswith("META-INF/MANIFEST"):
                continue
            z.extract(e, into)


res_dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        for n in aar.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                tmp = os.path.join(target, "tmp.jar")
                with open(tmp, "wb") as out:
                    out.write(aar.read(n))
                merge_jar(tmp, classes)
                os.remove(tmp)
        res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        packages.append(re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1))
        out = os.path.join(target, "aar-res", name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        for n in res:
            data = aar.read(n)
            if n.startswith("res/values"):  # aapt v1 rejects <id name="x"/>
                data = re.sub(rb"<id(\s+name=\"[^\"]+\")\s*/>", rb'<item type="id"\1/>', data)
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        res_dirs.append(os.path.join(out, "res"))

test_libs = os.path.join(target, "test-libs")
os.makedirs(test_libs, exist_ok=True)
for name in os.listdir(os.path.join(target, "test-aars")):
    with zipfile.ZipFile(os.path.join(target, "test-aars", name)) as aar:
        with open(os.path.join(test_libs, name[:-4] + ".jar"), "wb") as out:
            out.write(aar.read("classes.jar"))

# aapt -I: the framework's resources.arsc + manifest, from android-all 14.
framework = os.path.join(target, "framework.zip")
(android_all,) = os.listdir(os.path.join(target, "framework"))
with zipfile.ZipFile(os.path.join(target, "framework", android_all)) as src, \
        zipfile.ZipFile(framework, "w") as dst:
    for n in ("resources.arsc", "AndroidManifest.xml"):
        dst.writestr(n, src.read(n))

gen = os.path.join(target, "gen")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
       "-S", app_res]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-F", apk, "-J", gen, "--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
os.remove(os.path.join(gen, *app_package.split("."), "R.java"))  # the committed R.java is used

config = os.path.join(classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
            f"android_custom_package={app_package}\n")
open(stamp, "w").close()
