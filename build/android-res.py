#!/usr/bin/env python3
"""Opens the AARs that Maven copied to target/aar and builds the app's resources with Debian's aapt.

Maven alone can neither read an AAR nor run aapt, so this script (run by exec-maven-plugin in
generate-sources) does what the Android Gradle plugin would:
- puts each AAR's classes (classes.jar, libs/*.jar) into target/classes, or into
  target/test-classes for AARs that only the tests use;
- stages src/main/res and the libraries' res where aapt v1 can read them;
- runs aapt, which writes the app's R.java and the resource package that Robolectric loads;
- writes each library's R class, with the app's final ids, and compiles every R into target/classes.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
STAGE = os.path.join(TARGET, "res")
GEN = os.path.join(TARGET, "generated-sources", "r")


def extract_aars():
    """Unzips every AAR and returns (name, folder) of those the app itself uses."""
    main = set(os.listdir(os.path.join(TARGET, "aar", "main")))
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "all", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        folder = os.path.join(TARGET, "aar", "x", name)
        if not os.path.isdir(folder):
            zipfile.ZipFile(aar).extractall(folder)
        classes = os.path.join(TARGET, "classes" if name + ".aar" in main else "test-classes")
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        if name + ".aar" in main:
            libraries.append((name, folder))
    return libraries


def stage_app_res():
    """aapt v1 has no navigation type: the graphs go to res/xml and are named @xml/."""
    out = os.path.join(STAGE, "app")
    shutil.copytree(os.path.join(BASE, "src", "main", "res"), out)
    if os.path.isdir(os.path.join(out, "navigation")):
        os.makedirs(os.path.join(out, "xml"), exist_ok=True)
        for f in os.listdir(os.path.join(out, "navigation")):
            shutil.move(os.path.join(out, "navigation", f), os.path.join(out, "xml", f))
        os.rmdir(os.path.join(out, "navigation"))
    for f in glob.glob(os.path.join(out, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        open(f, "w", encoding="utf-8").write(text.replace("@navigation/", "@xml/"))
    return out


def stage_library_res(name, folder):
    """Leaves out folders for API 30 and later, which name resources the API 29 framework lacks."""
    res = os.path.join(folder, "res")
    if not os.path.isdir(res):
        return None
    out = os.path.join(STAGE, name)
    for sub in os.listdir(res):
        version = re.search(r"-v(\d+)", sub)
        if version and int(version.group(1)) >= 30:
            continue
        shutil.copytree(os.path.join(res, sub), os.path.join(out, sub))
        if sub.startswith("values"):
            for f in glob.glob(os.path.join(out, sub, "*.xml")):
                text = open(f, encoding="utf-8").read()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr (name="android:[^"]+")\s+format="[^"]*"', r"<attr \1", text)
                text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
                open(f, "w", encoding="utf-8").write(text)
    return out


def declare_ids(folders):
    """Declares every @+id up front, since aapt v1 cannot resolve a forward @id/ reference."""
    ids = set()
    for folder in folders:
        for f in glob.glob(os.path.join(folder, "*", "*.xml")):
            ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", open(f, encoding="utf-8").read()))
    items = "".join('<item type="id" name="%s"/>' % i for i in sorted(ids))
    with open(os.path.join(folders[0], "values", "generated_ids.xml"), "w") as f:
        f.write("<resources>%s</resources>\n" % items)


def write_library_r(name, folder, symbols):
    """Writes the library's R class from its R.txt, with the ids aapt gave the app."""
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    classes = {}
    for line in open(os.path.join(folder, "R.txt"), encoding="utf-8"):
        parts = line.split(None, 3)
        final = symbols.get((parts[1], parts[2]))
        if final:
            classes.setdefault(parts[1], []).append(final)
    path = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as out:
        out.write("package %s;\npublic final class R {\n" % package)
        for kind, fields in classes.items():
            out.write("  public static final class %s {\n" % kind)
            for java_type, field, value in fields:
                out.write("    public static final %s %s = %s;\n" % (java_type, field, value))
            out.write("  }\n")
        out.write("}\n")


def main():
    for folder in (STAGE, GEN):
        shutil.rmtree(folder, ignore_errors=True)
    libraries = extract_aars()
    folders = [stage_app_res()]
    folders += [f for f in (stage_library_res(n, d) for n, d in libraries) if f]
    declare_ids(folders)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M",
               os.path.join(BASE, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-J", GEN, "-F", os.path.join(TARGET, "resources.ap_"), "--output-text-symbols", TARGET]
    for folder in folders:
        command += ["-S", folder]
    subprocess.run(command, check=True)
    symbols = {}
    for line in open(os.path.join(TARGET, "R.txt"), encoding="utf-8"):
        java_type, kind, field, value = line.rstrip("\n").split(" ", 3)
        symbols[(kind, field)] = (java_type, field, value)
    for name, folder in libraries:
        if os.path.isfile(os.path.join(folder, "R.txt")):
            write_library_r(name, folder, symbols)
    sources = glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes")] + sources, check=True)


if __name__ == "__main__":
    main()
