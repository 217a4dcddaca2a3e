import re,sys,os,shutil
# usage: fixres.py OUT AAR_RES_DIR... ; copies each res dir to OUT/<n>, rewritten into aapt1 syntax
# An attr that several AARs define (the support library beside AndroidX) keeps its first definition; later ones become references.
out=sys.argv[1]; dirs=sys.argv[2:]
shutil.rmtree(out,ignore_errors=True)
macros={}
attrs={}
for d in dirs:
  for root,_,files in os.walk(d):
    for f in files:
      if f.endswith('.xml'):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root,f),encoding='utf-8').read()))
for i,d in enumerate(dirs):
  dst=os.path.join(out,'%03d'%i); shutil.copytree(d,dst,ignore=lambda s,n:[x for x in n if re.search(r'-v(3\d|[4-9]\d)\b',x)])
  for root,_,files in os.walk(dst):
    for f in files:
      p=os.path.join(root,f)
      if not f.endswith('.xml'): continue
      t=open(p,encoding='utf-8').read(); o=t
      t=re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
      t=re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
      t=t.replace('<attr name="android:lStar"/>','')
      t=re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
      t=re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>','',t)
      t=re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
      def attr(m,styleable):
        name=re.search(r'name="([^"]+)"',m.group(1)).group(1)
        if name.startswith('android:') or (styleable and 'format=' not in m.group(1) and not (m.group(3) or '').strip()): return m.group(0)
        if attrs.setdefault(name,dst)==dst: return m.group(0)
        return '<attr name="%s"/>'%name if styleable else ''
      parts=re.split(r'(<declare-styleable\b.*?</declare-styleable>)',t,flags=re.S)
      t=''.join(re.sub(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)',lambda m:attr(m,i%2==1),s,flags=re.S) for i,s in enumerate(parts))
      if os.path.basename(root).startswith('layout'):
        t=t.replace('"@id/','"@+id/')
      if t!=o: open(p,'w',encoding='utf-8').write(t)
